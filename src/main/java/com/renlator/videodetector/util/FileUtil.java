/*
 * Small file helpers: byte copying, extension and name lookup, and creating an empty file along
 * with its missing parent directories.
 */
package com.renlator.videodetector.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * 文件复制
	 * @param filePath
	 * @param newFilePath
	 * @return
	 */
	public static boolean copy(String filePath,String newFilePath){
		// Stays false when the source is missing, is not a regular file, or an IOException occurs;
		// an existing target is overwritten.
		boolean success = false;
		File file = new File(filePath);
		if(file.exists() && file.isFile()){
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				File newFile = new File(newFilePath);
				if(!newFile.getParentFile().exists()){
					newFile.getParentFile().mkdirs();
				}
				fis = new FileInputStream(file);
				fos = new FileOutputStream(newFile);
				byte temp[] = new byte[1024];
				int readLength = fis.read(temp);
				while(readLength > 0){
					fos.write(temp, 0, readLength);
					readLength = fis.read(temp);
				}
				fos.flush();
				fos.close();
				fis.close();
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	/**
	 * 获取path 中最后一个"."之后的部分
	 * @param path
	 * @return
	 */
	public static String getExtension(String path){
		if(path != null && !path.equals("")){
			// With no dot, lastIndexOf gives -1 and the whole path comes back: a/b.mp4 gives mp4,
			// and readme gives readme.
			int index = path.lastIndexOf(".");
			return path.substring(index+1);
		}else{
			return path;
		}
	}
	/**
	 * 获取文件名称
	 * @param file
	 * @return 文件存在 -> 文件名称 ; 文件不存在 -> null
	 */
	public static String getFileName(File file){
	    if(file.exists()){
	        return file.getName();
	    }
	    return null;
	}
	
	/**
	 * 创建文件路径
	 * @param path 文件路径
	 * @return
	 */
	public static boolean createFile(String path){
	    // True when the path already exists, even as a directory; false only when createNewFile
	    // throws.
	    boolean create = true;
	    File file = new File(path);
	    if(!file.exists()){
	        File parent = file.getParentFile();
	        if(!parent.exists()){
	            parent.mkdirs();
	        }
	        try {
	            file.createNewFile();
	        } catch (IOException e) {
	            create = false;
	            e.printStackTrace();
	        }
	    }
	    return create;
	}
}
