/*
 * Reads the PNG named by the first argument and prints the diagram data that extractData returns.
 */
import java.io.FileInputStream;

import me.norlania.ExtractDiagramFromPNG;

/**
 * 示例：打印PNG图像文件中的图表XML
 */
public class Extract {

	public static void main(String[] args) throws Exception {
		try (FileInputStream fis = new FileInputStream(args[0])) {
			System.out.println(ExtractDiagramFromPNG.extractData(fis));
		}
	}
}
