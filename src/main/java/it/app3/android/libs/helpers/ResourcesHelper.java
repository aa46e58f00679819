package it.app3.android.libs.helpers;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Contiene metodi statici che aiutano la manipolazione di alcune risorse Android (principalmente /raw/).
 * 
 */
public final class ResourcesHelper {
	
	/**
	 * Ottiene il contenuto di una risorsa byte[].
	 * @return null se c'è stato un errore.
	 */
	public static byte[] readByteRawResource(Resources targetResources, int rawResourceId) {
		// Any failure, including an unknown resource id, is printed and turned into null.
		byte[] resourceContent;
		
		try {
			InputStream is = targetResources.openRawResource(rawResourceId);
			resourceContent = convertStreamToByte(is);
			
		} catch (Exception e) {
			e.printStackTrace();
			resourceContent = null;
		}
		
		return resourceContent;
	}
	
	/**
	 * Ottiene il contenuto testuale di una risorsa in formato testuale.
	 * @return null se c'è stato un errore.
	 */
	public static String readTextRawResource(Resources targetResources, int rawResourceId) {
		String resourceContent;
		
		try {
			InputStream is = targetResources.openRawResource(rawResourceId);
			resourceContent = convertStreamToString(is);
			
		} catch (Exception e) {
			e.printStackTrace();
			resourceContent = null;
		}
		
		return resourceContent;
	}
	
	private static byte[] convertStreamToByte(InputStream is) throws Exception {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		// Reads in 16 KB chunks until read returns -1.
		int bufferSize = 1024 * 16;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		while ((len = is.read(buffer, 0, buffer.length)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		byteBuffer.flush();
		return byteBuffer.toByteArray();
	}

	private static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// readLine drops line terminators and every line, the last included, gets "\n". So CRLF
		// becomes LF and text without a trailing newline gains one. Bytes are decoded with the
		// platform default charset.
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		is.close();
		return sb.toString();
	}
}
