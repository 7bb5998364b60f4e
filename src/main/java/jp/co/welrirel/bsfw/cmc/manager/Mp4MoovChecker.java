/*
 * Scans the top-level atoms of an MP4-family stream to find where the moov atom ends, and reports
 * whether an archive entry has one. findMoovOffset reads each 8-byte atom header, adds up the
 * sizes of the atoms it passes, stops at moov or mdat, and skips the body of every other atom.
 * hasMoovAtom opens a BvaInputStream on the archive entry, runs that scan using the entry name as
 * the extension source, and closes the stream.
 */
package jp.co.welrirel.bsfw.cmc.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.IllegalFormatException;

/**
 * MP4フォーマット簡易チェッククラス
 * 
 */
public class Mp4MoovChecker {
	private static final String MP4_EXT = ".mp4";
	private static final String GP3_EXT = ".3gp";
	private static final String G3_2_EXT = ".3g2";

	Mp4MoovChecker() {
	// nop
	}

	/**
	 * MP4形式の先頭位置からmoovアトムの終端までのバイト数を返す
	 * 
	 * @param is
	 *            入力ストリーム
	 * @param ext
	 *            拡張子
	 * @return moovアトム終端位置（対象外の拡張子の場合は0、未検出の場合は-1を返す）
	 */
	public static long findMoovOffset( InputStream is, String ext ) {
		if ( is == null ) {
			return -1;
		}

		int readRet = 0;
		long syncOffset = 0;
		boolean moovFound = false;
		byte[] lengthBuffer = new byte[8];
		// ext is read before the try block, so a null ext throws NullPointerException to the
		// caller. Strings shorter than five characters, including a bare ".mp4", return -1.
		final int nPos = ext.length();
		
		if( nPos < 5 ) {
			return -1;
		}
		// Only the last four characters are compared, ignoring case. So "A.MP4" and "dir/b.3g2"
		// are scanned, while any other name returns 0 at once.
		String extTmp = ext.substring( nPos - 4, nPos );
		if ( 0 != extTmp.compareToIgnoreCase( MP4_EXT)
				&& 0 != extTmp.compareToIgnoreCase( GP3_EXT)
				&& 0 != extTmp.compareToIgnoreCase( G3_2_EXT)) {
			// 対象外の拡張子
			return 0;
		}

		// インデックス取得
		try {
			while ( true ) {
				readRet = is.read( lengthBuffer );
				// A short read ends the scan, whether it comes from end of stream or from a header
				// split across reads.
				if ( readRet != 8 ) { // アトム読み込み不可
					break;
				}

				// The size is the first four bytes read as a big-endian unsigned value, and the
				// type is the next four bytes taken as characters. For example, bytes 00 00 00 18
				// give a size of 24.
				long atomSize = ( ( (long) ( lengthBuffer[0] & 0xFF ) << 24 ) )
						+ ( ( (long) ( lengthBuffer[1] & 0xFF ) << 16 ) )
						+ ( ( (long) ( lengthBuffer[2] & 0xFF ) << 8 ) )
						+ ( (long) ( lengthBuffer[3] & 0xFF ) );
				String strID = String
						.format( "%c%c%c%c", (char) lengthBuffer[4],
								(char) lengthBuffer[5],
								(char) lengthBuffer[6],
								(char) lengthBuffer[7] );
				if ( strID.equals( "moov" ) ) {
					// moovID発見
					syncOffset += atomSize;
					moovFound = true;
					break;
				} else if ( strID.equals( "mdat" ) ) {
					// mdatは出てきたら終了
					break;
				}

				long atomSize2 = atomSize - 8;
				// Sizes 0 to 7, including 1, land here and end the scan without finding moov, so
				// -1 is returned.
				if ( atomSize2 < 0 ) { // 異常なパラメータを検出
					break;
				}
				// Skip is repeated until the whole atom body has been passed, so the offset stays
				// in step with the stream.
				long remain = atomSize2;
				while ( remain > 0 ) {
					long skipped = is.skip( remain );
					if ( skipped <= 0 ) {
						// When skip makes no progress, one byte is read instead. At end of stream
						// the inner loop exits, and the next header read ends the outer loop.
						if ( is.read() < 0 ) {
							break;
						}
						skipped = 1;
					}
					remain -= skipped;
				}
				syncOffset += atomSize;
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		}

		catch( NullPointerException e ) {
			e.printStackTrace();
		}

		catch( IllegalFormatException e ) {
			e.printStackTrace();
		}

		if ( !moovFound ) { // moovアトム未検出
			return -1;
		}

		return syncOffset;
	}

	/**
	 * 指定archivePathのMP4ファイルがmoovアトムを持っているかを判定する
	 * 
	 * @param zipFilePath
	 *            アーカイブ
	 * @param archivePath
	 *            アーカイブ内のファイル名
	 * @return true：moovアトムを持つ、false：moov無し
	 */
	public static boolean hasMoovAtom( BvaArchive zipFilePath,
			String archivePath ) {
		// Only a negative scan result gives false, so a name with an unsupported extension (result
		// 0) counts as having moov.
		boolean ret = true;
		BvaInputStream bis = new BvaInputStream( zipFilePath, archivePath );
		if ( findMoovOffset( bis, archivePath ) < 0 ) {
			ret = false;
		}

		try {
			bis.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}

		return ret;
	}

}
