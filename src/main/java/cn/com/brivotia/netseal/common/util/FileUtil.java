/*
 * Reads, writes and checks files by path. IOExceptions are turned into NetSealRuntimeException
 * messages that name the path.
 */
package cn.com.brivotia.netseal.common.util;

import cn.com.brivotia.netseal.common.exceptions.runtime.NetSealRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件读写工具类
 */
public class FileUtil {

	public static byte[] getFile(String path) {
		try {
			// Loads the whole file into memory at once, so the file size is bounded by available
			// heap.
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new NetSealRuntimeException(80060032, "读取文件失败: " + path);
		}
	}

	public static void storeFile(String path, byte[] data) {
		File file = new File(path);
		try {
			// getParentFile is null for a bare file name; in that case no directory is created and
			// the file lands in the working directory.
			if (null != file.getParentFile()) {
				file.getParentFile().mkdirs();
			}
			// Files.write with no options creates the file or truncates it, so any previous
			// content is replaced.
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			throw new NetSealRuntimeException(80060032, "写入文件失败: " + path);
		}
	}

	public static boolean checkPath(String path) {
		// Returns false for null, for a path that does not exist and for a directory.
		return null != path && new File(path).isFile();
	}
}
