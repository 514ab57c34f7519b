/*
 * Wraps one JSR-75 FileConnection to a file under GameApp.getImageCacheDir(), creating missing
 * parent directories when open is called. Reads and writes share that connection and a byte
 * offset, position: writeString and writeBytes close the input stream and append at the current
 * file size, while read closes the output stream and reopens input skipped to position. open must
 * succeed before the stream methods, and closeFile releases the streams and the connection.
 * fileExists, getFileSize and makeDirs open short-lived connections of their own. Failures are
 * caught and passed to GameApp.hookResume, with hookStop as well in some cases.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileStorage {

	public synchronized boolean open( String path ) {
		try {
			Object t = null;
			String base = GameApp.getImageCacheDir();
			if( base == null || base.equals( "" ) ) {
				System.out.println( "Root is not specified" );
				return false;
			}
			// Drops one slash where both sides supply it, so root "cache/" plus "/a.ini" becomes
			// "cache/a.ini".
			if( base.endsWith( "/" ) && path.startsWith( "/" ) ) {
				path = path.substring( 1 );
			}
			// Each '/' marks a directory prefix to create if missing: "maps/tiles/x.bin" creates
			// "maps/" and then "maps/tiles/"; the part after the last '/' is left to the code
			// below.
			for( int i = 0; i < path.length(); i++ ) {
				if( path.charAt( i ) == '/' ) {
					String pp = "file:///" + base + path.substring( 0, i + 1 );
					t = ( FileConnection )Connector.open( pp, Connector.READ_WRITE );
					try {
						if( !( ( FileConnection )t ).exists() ) {
							( ( FileConnection )t ).mkdir();
						}
					} finally {
						( ( FileConnection )t ).close();
					}
					t = null;
				}
			}
			this.path = base + path;
			connection = ( FileConnection )Connector.open( "file:///" + base + path, Connector.READ_WRITE );
			// A path that already exists as a directory is opened as it is, so listFiles can
			// enumerate it; otherwise an empty file is created.
			if( !connection.isDirectory() && !connection.exists() ) {
				connection.create();
			}
			opened = true;
			return true;
		} catch( Exception e ) {
			new StringBuffer().append( "failed open file " ).append( path ).append( " " ).append( e.toString() ).toString();
			GameApp.hookStop();
			GameApp.hookResume();
		}
		return false;
	}

	public synchronized void writeString( String s ) {
		try {
			if( opened ) {
				byte[] data = s.getBytes( "UTF-8" );
				// Closes any open input first, so the next read opens a fresh stream at position.
				if( input != null ) {
					input.close();
					input = null;
				}
				if( output == null ) {
					// Opening at fileSize() makes writes append; the stream is kept, so later
					// writes continue where this one ended.
					output = connection.openOutputStream( connection.fileSize() );
				}
				output.write( data, 0, data.length );
			}
		} catch( Exception e ) {
			GameApp.hookResume();
		}
	}

	public synchronized void writeBytes( byte[] data, int offset, int length ) {
		try {
			if( opened ) {
				if( input != null ) {
					input.close();
					input = null;
				}
				if( output == null ) {
					output = connection.openOutputStream( connection.fileSize() );
				}
				output.write( data, offset, length );
			}
		} catch( Exception e ) {
			GameApp.hookResume();
		}
	}

	public int size() {
		try {
			// Falls back to 0 on any failure, including when open was never called and connection
			// is null.
			return ( int )connection.fileSize();
		} catch( Exception e ) {
			if( connection == null ) {
				GameApp.hookStop();
			}
			GameApp.hookResume();
		}
		return 0;
	}

	public int getFileSize( String path ) {
		// Stays -1 when the root is not set or the file cannot be opened or measured.
		int size = -1;
		try {
			Object t = null;
			String base = GameApp.getImageCacheDir();
			if( base == null || base.equals( "" ) ) {
				return -1;
			}
			if( base.endsWith( "/" ) && path.startsWith( "/" ) ) {
				path = path.substring( 1 );
			}
			t = ( FileConnection )Connector.open( "file:///" + base + path, Connector.READ );
			size = ( int )( ( FileConnection )t ).fileSize();
			( ( FileConnection )t ).close();
			t = null;
		} catch( Exception e ) {}
		return size;
	}

	public int read( byte[] data, int offset, int length ) {
		int i = 0;
		try {
			if( output != null ) {
				output.close();
				output = null;
			}
			if( input == null ) {
				// A new stream starts at byte 0, so skipping position restores the offset left by
				// seek, skip or earlier reads.
				input = connection.openInputStream();
				input.skip( position );
			}
			// Returns the stream's count, which is -1 at end of stream.
			i = input.read( data, offset, length );
			position += i;
		} catch( Exception e ) {
			GameApp.hookResume();
		}
		return i;
	}

	/**
	 * Hands back a stream from the start of the file; position is reset only when an earlier input
	 * was still open.
	 */
	public InputStream openInput() {
		try {
			if( input != null ) {
				input.close();
				input = null;
				position = 0;
			}
			input = connection.openInputStream();
			return input;
		} catch( Exception e ) {
			GameApp.hookResume();
		}
		return null;
	}

	public boolean fileExists( String path ) {
		boolean exists = false;
		try {
			Object t = null;
			String base = GameApp.getImageCacheDir();
			if( base == null || base.equals( "" ) ) {
				System.out.println( "Root is not specified" );
				return false;
			}
			if( base.endsWith( "/" ) && path.startsWith( "/" ) ) {
				path = path.substring( 1 );
			}
			t = ( FileConnection )Connector.open( "file:///" + base + path, Connector.READ );
			exists = ( ( FileConnection )t ).exists();
			( ( FileConnection )t ).close();
			t = null;
		} catch( Exception e ) {
			GameApp.hookResume();
			return false;
		}
		return exists;
	}

	/**
	 * With an open stream the skip happens now and position grows by the bytes actually skipped;
	 * without one only position moves, and read applies it when it opens the stream.
	 */
	public void skip( int offset ) {
		try {
			if( input != null ) {
				int skipped = ( int )input.skip( offset );
				position += skipped;
			} else {
				position += offset;
			}
		} catch( Exception e ) {
			GameApp.hookResume();
		}
	}

	/**
	 * Only sets position; an input stream already open keeps its place, so copyTo closes input
	 * after calling this.
	 */
	public void seek( int offset ) {
		try {
			position = offset;
		} catch( Exception e ) {
			GameApp.hookResume();
		}
	}

	/**
	 * Replaces any open output stream with one that starts writing at the given byte offset.
	 */
	public void startWriting( int offset ) {
		try {
			if( output != null ) {
				output.close();
				output = null;
			}
			if( output == null ) {
				output = connection.openOutputStream( offset );
			}
		} catch( Exception e ) {
			GameApp.hookResume();
		}
	}

	/**
	 * Closes both streams, empties the file through truncate(0) and resets position to 0.
	 */
	public void truncate( int offset ) {
		try {
			if( input != null ) {
				input.close();
			}
			input = null;
			if( output != null ) {
				output.close();
			}
			output = null;
			if( connection != null ) {
				connection.truncate( 0 );
			} else {
				System.out.println( "File truncate failed : file is null " );
			}
			position = 0;
		} catch( Exception e ) {
			GameApp.hookResume();
		}
	}

	/**
	 * Does nothing unless open succeeded; afterwards connection is null, so other calls fail into
	 * hookResume until open is called again.
	 */
	public void closeFile() {
		try {
			if( opened ) {
				if( input != null ) {
					input.close();
				}
				input = null;
				if( output != null ) {
					output.close();
				}
				output = null;
				connection.close();
				connection = null;
				opened = false;
			}
		} catch( Exception e ) {
			GameApp.hookResume();
		}
	}

	/**
	 * Closes open streams, then deletes the file through the connection, which this method does
	 * not close.
	 */
	public synchronized void delete() {
		try {
			if( input != null ) {
				input.close();
			}
			if( output != null ) {
				output.close();
			}
			connection.delete();
		} catch( Exception e ) {
			new StringBuffer().append( "failed delete file " ).append( path ).append( " " ).append( e.toString() ).toString();
			GameApp.hookStop();
			GameApp.hookResume();
		}
	}

	public boolean makeDirs( String path ) {
		try {
			String base = GameApp.getImageCacheDir();
			if( base == null || base.equals( "" ) ) {
				System.out.println( "Root is not specified" );
				return false;
			}
			if( base.endsWith( "/" ) && path.startsWith( "/" ) ) {
				path = path.substring( 1 );
			}
			String pp = "file:///" + base + path;
			// The trailing '/' makes the last path component a directory too.
			if( !pp.endsWith( "/" ) ) {
				pp += "/";
			}
			for( int i = 8; i < pp.length(); i++ ) {
				if( pp.charAt( i ) == '/' ) {
					connection = ( FileConnection )Connector.open( pp.substring( 0, i + 1 ), Connector.READ_WRITE );
					try {
						if( !connection.exists() ) {
							connection.mkdir();
						}
					} finally {
						connection.close();
					}
				}
			}
			return true;
		} catch( Exception e ) {
			GameApp.hookResume();
		}
		return false;
	}

	public String[] listFiles() {
		Vector fileList = new Vector();
		try {
			// Gives an empty array unless the open path is a directory; entries ending in '/' are
			// subdirectories and are left out.
			if( connection.isDirectory() ) {
				Enumeration en = connection.list();
				while( en.hasMoreElements() ) {
					String name = en.nextElement().toString();
					try {
						if( !name.endsWith( "/" ) ) {
							fileList.addElement( name );
						}
					} catch( Exception e ) {
						GameApp.hookResume();
					}
				}
			}
		} catch( Exception e ) {
			GameApp.hookResume();
		}
		String[] fileArray = new String[fileList.size()];
		fileList.copyInto( fileArray );
		return fileArray;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Copies from byte 0 in 64 KB chunks into dstFile, which must already be open, until read
	 * returns 0 or -1, then closes dstFile but not this file; the result is always true.
	 */
	public boolean copyTo( FileStorage dstFile ) {
		seek( 0 );
		try {
			if( input != null ) {
				input.close();
			}
		} catch( Exception e ) {}
		input = null;
		byte[] buf = new byte[65536];
		int read = 0;
		while( ( read = read( buf, 0, buf.length ) ) > 0 ) {
			dstFile.writeBytes( buf, 0, read );
		}
		dstFile.closeFile();
		return true;
	}

	public FileConnection connection = null;
	public boolean opened = false;
	public InputStream input = null;
	public OutputStream output = null;
	public String path = "";
	/**
	 * Byte offset where the next input stream starts reading; moved by read, skip and seek.
	 */
	public int position = 0;
}
