/*
 * Wraps an input stream together with a file name and an optional MIME type behind one closeable
 * interface. The from factories hold a stream that is already open and close it on close. The
 * lazyFrom factories defer opening the stream until getStream is first called. The two-argument
 * overloads pass a null MIME type, which mimeType reports as an empty Optional.
 */
package at.bestsolution.rsd.rt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Supplier;

public interface FileStream extends AutoCloseable {
	InputStream getStream();
	String filename();
	Optional<String> mimeType();
	
	@Override
	void close() throws IOException;
	
	public static FileStream lazyFrom(final Supplier<InputStream> streamSupplier, final String filename) {
		return lazyFrom(streamSupplier, filename, null);
	}
	
	public static FileStream lazyFrom(final Supplier<InputStream> streamSupplier, final String filename, final String mimeType) {
		class LazyFileStreamImpl implements FileStream {
			private InputStream stream;
			
			@Override
			public void close() throws IOException {
				// If getStream was never called, the supplier never ran, so there is nothing to
				// open and close does nothing.
				if( stream != null ) {
					stream.close();
				}
			}
			
			@Override
			public InputStream getStream() {
				// The supplier runs only once; later calls return the cached stream, even after it
				// has been closed.
				if( stream == null ) {
					stream = streamSupplier.get();
				}
				return stream;
			}
			
			@Override
			public String filename() {
				return filename;
			}
			
			@Override
			public Optional<String> mimeType() {
				return Optional.ofNullable(mimeType);
			}
		}
		
		return new LazyFileStreamImpl();
	}
	
	public static FileStream from(final InputStream stream, final String filename) {
		return from(stream, filename, null);
	}
	
	public static FileStream from(final InputStream stream, final String filename, final String mimeType) {
		
		class FileStreamImpl implements FileStream {
			@Override
			public void close() throws IOException {
				stream.close();
			}
			
			@Override
			public String filename() {
				return filename;
			}
			
			@Override
			public InputStream getStream() {
				return stream;
			}
			
			@Override
			public Optional<String> mimeType() {
				return Optional.ofNullable(mimeType);
			}
		}
		
		return new FileStreamImpl();
	}
}
