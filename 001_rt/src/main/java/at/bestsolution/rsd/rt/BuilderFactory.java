/*
 * Reports supported value and builder classes and creates builders by builder class or value
 * class.
 */
package at.bestsolution.rsd.rt;

import java.util.Set;

public interface BuilderFactory {
    public Set<Class<?>> types();
    public Set<Class<?>> builderTypes();
    public <T> T createBuilder(Class<?> builderType);
    public <T> T createBuilderForType(Class<?> type);
}
