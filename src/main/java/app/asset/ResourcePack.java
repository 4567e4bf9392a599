/*
 * Loads a packed resource file from the classpath into memory and hands out its entries by name,
 * either as raw bytes or as images. The pack starts with a short file count. Then come each
 * entry's UTF name and int size, followed by all entries' bytes back to back in the same order.
 * Every byte is XORed with 1 after reading. open builds the pack and returns null unless the load
 * filled names, sizes and data.
 */
package app.asset;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourcePack {

	private String[] names;

	private int[] sizes;

	private byte[][] data;

	private static Hashtable cache = new Hashtable();
	
	public static ResourcePack open ( final String pkg ) {
		if ( pkg == null ) {
			return null;
		}
		ResourcePack res = null;
		// 看看是否已经加载过了
		if ( ( res = ( ResourcePack ) cache.get ( pkg ) ) != null ) {
			return res;
		}
		// 加载包
		res = new ResourcePack ( pkg );
		// 检查它是否包含文件结构
		if ( res.names == null || res.sizes == null || res.data == null ) {
			return null;
		}
		return res;
	}

	private ResourcePack(final String pkg) {
		names = null;
		sizes = null;
		data = null;
		load ( pkg );
	}

	private void load ( final String pkg ) {
		if ( pkg == null ) {
			return;
		}
		DataInputStream dis = null;
		InputStream is = null;
		try {
			// 打开流
			is = getClass ( ).getResourceAsStream ( pkg );
			if ( is == null ) {
				return;
			}
			dis = new DataInputStream ( is );
			// 读出文件的个数
			final short fileCount = dis.readShort ( );
			// A count of zero or less returns before any array is allocated, so open then yields
			// null.
			if ( fileCount <= 0 ) {
				return;
			}
			// 读每个文件的名称和大小
			names = new String [ fileCount ];
			sizes = new int [ fileCount ];
			for ( int i = 0; i < fileCount; ++ i ) {
				names [ i ] = dis.readUTF ( );//名称
				sizes [ i ] = dis.readInt ( );//大小
			}
			// 读取数据从流中
			data = new byte [ fileCount ] [];
			for ( int i = 0; i < fileCount; ++ i ) {
				// Each buffer is sized exactly from the table read above, so entry i's bytes start
				// right after entry i-1's.
				data [ i ] = new byte [ sizes [ i ] ];
				dis.readFully ( data [ i ] );
			}
			// 解码数据：每个字节异或 1
			for ( int i = 0; i < data.length; ++ i ) {
				for ( int j = 0; j < data [ i ].length; ++ j ) {
					data [ i ] [ j ] ^= 1;
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace ( );
		} finally {
			MathUtil.closeStream ( is );
			MathUtil.closeStream ( dis );
		}
	}

	public final byte[] getEntry ( final String name ) {
		if ( names == null || data == null || name == null || sizes == null ) {
			return null;
		}
		// Linear scan by exact name; with duplicate names the first entry wins.
		for ( int i = 0; i < names.length; ++ i ) {
			if ( names [ i ].equals ( name ) ) {
				return data [ i ];
			}
		}
		return null;
	}

	public final Image getImage ( final String name ) {
		final byte[] bytes;
		if ( ( bytes = getEntry ( name ) ) == null ) {
			return null;
		}
		return Image.createImage ( bytes, 0, bytes.length );
	}

	public final String toString ( ) {
		String listing = null;
		if ( names != null ) {
			for ( int i = 0; i < names.length; ++ i ) {
				// Each name gets its own trailing newline, so a and b give "a\nb\n"; with no names
				// the result stays null, not an empty string.
				listing = ( listing == null ? "" : listing ) + names [ i ] + "\n";
			}
		}
		return listing;
	}

}
