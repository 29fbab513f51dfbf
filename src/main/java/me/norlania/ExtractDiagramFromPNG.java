/*
 * Reads a PNG stream chunk by chunk, gathers its text chunks into a map from keyword to bytes, and
 * at the chunk matching PNG_IEND returns the diagram text stored under the "mxfile" key. validPNG
 * consumes the signature, then readSection is called again and again, each call consuming one
 * length, type, data and CRC record from the shared stream position. The mxfile text is
 * URL-decoded and trimmed to its first diagram element. It is then either read directly through
 * XMLUtil or unpacked by decompressAndDecode and URL-decoded again.
 */
package me.norlania;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * 提取PNG图像文件（源于Drawio导出）中添加的数据
 */
public class ExtractDiagramFromPNG {

	private static final byte[] PNG_HEAD = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
	private static final byte[] PNG_IEND = {0x49, 0x45, 0x4E, 0x44};
	private static final byte[] PNG_ZTXT = {0x7A, 0x54, 0x58, 0x74};
	private static final byte[] PNG_TEXT = {0x74, 0x45, 0x58, 0x74};
	
	/**
	 * The stream must be at the start of the file for the signature check to pass. The method only
	 * returns from the PNG_IEND branch; if the data ends first, readSection throws. A keyword that
	 * repeats overwrites its earlier value.
	 */
	public static String extractData(FileInputStream fis) {			
        Map<String, byte[]> textChunks = new HashMap<>();

        try {
            if (!validPNG(fis)) {
                throw new IOException("Invalid PNG file");
            }

            while (true) {            	
                Map.Entry<byte[], byte[]> section = readSection(fis);
                byte[] sectype = section.getKey();
                byte[] contents = section.getValue();

                if (isEqual(sectype, PNG_IEND)) {
                	// If no text chunk had the "mxfile" keyword before this point, the lookup
                	// gives null, and the resulting exception is rethrown as a RuntimeException.
                	byte[] mxfiles = textChunks.get("mxfile");
                	String encodedXml = new String(mxfiles);
                	String decodedString = URLDecoder.decode(encodedXml, "UTF-8");
                	String xmlString = extractSubstring(decodedString);                	
                	boolean hasChildren=XMLUtil.hasChildren(xmlString);
                	// When hasChildren is false, the text from extractDiagramText is treated as
                	// base64 of raw-deflated, URL-encoded data.
                	if(hasChildren) {
                        return XMLUtil.extractDiagramText(xmlString);
                	}else {
                        String mxfile=XMLUtil.extractDiagramText(xmlString);
                        // diagram base64->base64 decoder->string->URI decoder
                        String inflated = decompressAndDecode(mxfile);
                        return URLDecoder.decode(inflated, "UTF-8");
                	}
                }

                if (isEqual(sectype, PNG_ZTXT) || isEqual(sectype, PNG_TEXT)) {
                    // The keyword ends at the first zero byte, and chunks without one are ignored.
                    // For keyword "mxfile", idx is 6, so tEXt text starts at 7 and zTXt data
                    // starts at 8, after its compression-method byte.
                    int idx = indexOf(contents, (byte) 0);
                    if (idx != -1) {
                        String keyname = new String(contents, 0, idx);
                        // tEXt的文本紧跟在0之后，zTXt还多一个压缩方式字节且数据需解压
                        int start = idx + (isEqual(sectype, PNG_TEXT) ? 1 : 2);
                        byte[] data = new byte[contents.length - start];
                        System.arraycopy(contents, start, data, 0, data.length);
                        if (isEqual(sectype, PNG_ZTXT)) {
                            // zTXt data is a zlib stream with a header, so the default inflater is
                            // used here rather than the raw mode in decompressAndDecode.
                            data = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
                        }
                        textChunks.put(keyname, data);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }

	}

    /**
     * Inflater(true) expects raw deflate data with no zlib header or checksum. Output is drained
     * 1024 bytes at a time until the end marker. Invalid base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public static String decompressAndDecode(String base64EncodedString) throws Exception {
        // 1. base64字符串解码成byte[]
        byte[] decodedBytes = Base64.getDecoder().decode(base64EncodedString);

        // 2. 解压得到原始文本（可能是URI编码的文本）
        Inflater inflater = new Inflater(true);
        inflater.setInput(decodedBytes);
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream decompressedBytes = new ByteArrayOutputStream();
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            // No output with input used up and no end marker means more inflate calls could never
            // finish, so this case is reported as truncated data.
            if (count == 0 && inflater.needsInput() && !inflater.finished()) {
                throw new DataFormatException("Truncated compressed data");
            }
            decompressedBytes.write(buffer, 0, count);
        }
        inflater.end();

        // 3. 返回解压后的字符串
        return decompressedBytes.toString("UTF-8");
    }
    
    /**
     * Reads up to eight bytes; a short read or any byte mismatch gives false.
     */
    private static boolean validPNG(FileInputStream f) throws IOException {
        byte[] head = new byte[PNG_HEAD.length];
        int bytesRead = f.read(head);
        return bytesRead == PNG_HEAD.length && isEqual(head, PNG_HEAD);
    }

    private static Map.Entry<byte[], byte[]> readSection(FileInputStream f) throws IOException {
        byte[] lengthBytes = new byte[4];
        int bytesRead = f.read(lengthBytes);
        if (bytesRead != 4) {
            throw new IOException("Failed to read section length");
        }
        // Big-endian assembly, so the bytes 00 00 01 2C give 300. The top byte is not masked, so a
        // set high bit yields a negative length, which the check below rejects.
        int length = ((lengthBytes[0] << 24) | ((lengthBytes[1] & 0xFF) << 16) | ((lengthBytes[2] & 0xFF) << 8) | (lengthBytes[3] & 0xFF));

        byte[] sectype = new byte[4];
        bytesRead = f.read(sectype);
        if (bytesRead != 4) {
            throw new IOException("Failed to read section type");
        }

        // The bytes left in the file are read through its channel, so an oversized length is
        // refused before the array is allocated.
        long remaining = f.getChannel().size() - f.getChannel().position();
        if (length < 0 || length > remaining) {
            throw new IOException("Invalid section length");
        }

        byte[] contents = new byte[length];
        bytesRead = f.read(contents);
        // A single read must return the whole body, or the chunk is rejected.
        if (bytesRead != length) {
            throw new IOException("Failed to read section contents");
        }

        byte[] crc = new byte[4];
        f.read(crc); // skip CRC

        return new AbstractMap.SimpleEntry<>(sectype, contents);
    }

    private static boolean isEqual(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] array, byte target) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }
 
    /**
     * Returns the text from the first "<diagram" through the end of the first "</diagram>". If
     * either marker is missing, it returns a fixed message string, which then goes on to XMLUtil.
     */
    private static String extractSubstring(String inputString) {
        int startIdx = inputString.indexOf("<diagram");
        int endIdx = inputString.indexOf("</diagram>");
        
        if (startIdx != -1 && endIdx != -1) {
            return inputString.substring(startIdx, endIdx + "</diagram>".length());
        }
        
        return "未找到匹配的子字符串";
    }	 
}
