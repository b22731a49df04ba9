/*
 * Provides JSON as the single built-in SerializationType constant.
 */
package at.bestsolution.rsd.rt;

public enum DefaultSerializationType implements SerializationType {
    JSON;
}
