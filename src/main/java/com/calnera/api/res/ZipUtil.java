/*
 * Writes a zip archive of a directory tree, or of a single file, to the output path. compress
 * opens the archive and addEntry recurses, naming each entry by its path relative to the start;
 * the archive is closed even when adding fails.
 */
package com.calnera.api.res;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	
	private static void compressFile(String outputFile, File file) throws IOException{
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile));
		try {
			addEntry(out, file, "");
		} finally {
			out.close();
		}
	}

	public static void compress(String outputFile, String writeDirectory) throws IOException{
		File dir = new File(writeDirectory);
		compressFile(outputFile, dir);
	}
	
	/**
	 * Directories get a slash-ended entry and recurse with a longer prefix; files are copied in 1
	 * KB chunks. A start directory holding a.txt and b/c.txt gives entries such as /, a.txt, b/
	 * and b/c.txt, without the top directory's own name.
	 */
	private static void addEntry(ZipOutputStream  out, File file, String path) throws IOException{
		if(file.isDirectory()){
			File[] files = file.listFiles();
			out.putNextEntry(new ZipEntry(path+"/"));
			
			String prefix = path.length() == 0
			? ""
					: path +"/";
			for(int i = 0; i < files.length ; i++){
				addEntry(out, files[i], prefix+files[i].getName());
			}
			
		}else{
			String entry = path.length() == 0
			? file.getName()
					: path;
			
			out.putNextEntry(new ZipEntry(entry));
			FileInputStream in = new FileInputStream(file);
			byte buf[] = new byte[1024];
			int count = 0;
			
			try {
				while((count = in.read(buf)) != -1){
					out.write(buf, 0, count);
				}
			} finally {
				in.close();
			}
		}
		
	}

}
