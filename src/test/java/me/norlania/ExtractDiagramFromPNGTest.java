/*
 * Tests ExtractDiagramFromPNG against PNG files built in a temporary directory. diagramPng wraps
 * diagram content in an mxfile element and URI-encodes it into a tEXt chunk. png then splices that
 * chunk into a 1x1 image from ImageIO, just before its final chunk. Cases cover the compressed and
 * plain diagram forms, long mixed text, truncated deflate data, and files with no diagram.
 */
package me.norlania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractDiagramFromPNGTest {

	private static final String MODEL = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/></root></mxGraphModel>";

	@TempDir
	Path dir;

	@Test
	void extractsCompressedDiagram() throws Exception {
		// The compressed form is MODEL URI-encoded, raw-deflated, then base64-encoded, and
		// extraction must undo every step.
		assertEquals(MODEL, extract(diagramPng(deflateBase64(URLEncoder.encode(MODEL, "UTF-8")))));
	}

	@Test
	void extractsPlainDiagram() throws Exception {
		assertEquals(MODEL, extract(diagramPng(MODEL)));
	}

	@Test
	void decompressesTextLongerThanOneBuffer() throws Exception {
		// The 400 CJK characters take 3 UTF-8 bytes each, giving 1200 bytes before the repeated
		// encoded model; the expected result is the inflated text unchanged.
		String text = "名称".repeat(200) + URLEncoder.encode(MODEL, "UTF-8").repeat(30);
		assertEquals(text, ExtractDiagramFromPNG.decompressAndDecode(deflateBase64(text)));
	}

	@Test
	void failsOnTruncatedCompressedData() {
		byte[] deflated = Base64.getDecoder().decode(deflateBase64(MODEL));
		// Keeping half the deflate bytes cuts the stream before its final block, and the timeout
		// fails the test if inflating never returns.
		String truncated = Base64.getEncoder().encodeToString(Arrays.copyOf(deflated, deflated.length / 2));
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertThrows(DataFormatException.class, () -> ExtractDiagramFromPNG.decompressAndDecode(truncated)));
	}

	@Test
	void failsOnFileWithoutDiagram() throws Exception {
		// An empty chunk leaves a valid PNG with no tEXt chunk; the same file is then overwritten
		// with bytes that are no PNG at all.
		Path png = png(new byte[0]);
		assertThrows(RuntimeException.class, () -> extract(png));
		Files.write(png, "not a png".getBytes(StandardCharsets.UTF_8));
		assertThrows(RuntimeException.class, () -> extract(png));
	}

	private static String extract(Path png) throws Exception {
		try (FileInputStream fis = new FileInputStream(png.toFile())) {
			return ExtractDiagramFromPNG.extractData(fis);
		}
	}

	// 原始deflate（无zlib头）后再base64，与编辑器压缩diagram的方式相同
	private static String deflateBase64(String text) {
		// nowrap true gives raw deflate with no zlib header or checksum.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		byte[] buffer = new byte[4096];
		// One call captures the whole output only while the compressed text fits within 4096
		// bytes.
		int length = deflater.deflate(buffer);
		deflater.end();
		return Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, length));
	}

	// 像编辑器那样，把URI编码的mxfile放进键为mxfile的tEXt块
	private Path diagramPng(String diagram) throws Exception {
		String mxfile = "<mxfile host=\"test\"><diagram id=\"d1\" name=\"Page-1\">" + diagram + "</diagram></mxfile>";
		// A tEXt payload is keyword, zero byte, then Latin-1 text; URI encoding keeps the text
		// ASCII, so ISO-8859-1 maps it byte for byte.
		byte[] data = ("mxfile\0" + URLEncoder.encode(mxfile, "UTF-8")).getBytes(StandardCharsets.ISO_8859_1);
		// The 12 extra bytes hold the 4-byte length, 4-byte type and 4-byte CRC around the data.
		ByteBuffer chunk = ByteBuffer.allocate(data.length + 12);
		chunk.putInt(data.length).put("tEXt".getBytes(StandardCharsets.ISO_8859_1)).put(data);
		CRC32 crc = new CRC32();
		// The CRC covers type and data, so it starts after the length field at offset 4.
		crc.update(chunk.array(), 4, data.length + 4);
		chunk.putInt((int) crc.getValue());
		return png(chunk.array());
	}

	// 用ImageIO写一个1x1的PNG，在IEND前插入给定的块
	private Path png(byte[] chunk) throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", image);
		byte[] bytes = image.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An IEND chunk carries no data, so ImageIO's last 12 bytes are IEND and the new chunk
		// goes just before it.
		out.write(bytes, 0, bytes.length - 12);
		out.write(chunk);
		out.write(bytes, bytes.length - 12, 12);
		// Every call writes the same file name, so a later call in one test overwrites the earlier
		// file.
		Path file = dir.resolve("diagram.png");
		Files.write(file, out.toByteArray());
		return file;
	}
}
