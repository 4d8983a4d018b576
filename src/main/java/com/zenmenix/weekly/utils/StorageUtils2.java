/*
 * Singleton of file helpers. It reports the external storage root, creates files and directories,
 * reads UTF-8 text, and deletes a magazine's directory when a file it expects is missing. Most
 * failures are printed and swallowed, so callers get an empty string or an unchecked File rather
 * than an exception.
 */
package com.zenmenix.weekly.utils;

import android.os.Environment;

import com.zenmenix.weekly.service.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 文件读写的公共方法
 */
public class StorageUtils2 {

	private volatile static StorageUtils2 instance = null;

	private StorageUtils2() {
	}

	private static Object lock = new Object();

	public synchronized static StorageUtils2 getInstance() {
		if (null == instance) {
			synchronized (lock) {
				if (null == instance) {
					instance = new StorageUtils2();
				}
			}
		}
		return instance;
	}

	public String getExternalRoot() {
		File externalRoot = null;
		// Both branches take getExternalStorageDirectory, so the returned path does not depend on
		// the mount state.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalRoot = Environment.getExternalStorageDirectory();
		} else {
			externalRoot = Environment.getExternalStorageDirectory();
		}
		return externalRoot.toString();
	}

	/** 创建文件的公用方法 */
	public File createFile(String path) {
	    File f = new File(path);
        try {
            // createNewFile does nothing if the file already exists. The File is returned even
            // when creation failed.
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
	}
	
	public void createDir(String dir) {
	    try {
	        File f = new File(dir);
	        if (!f.exists()) {
	            // mkdir makes one level only, so the parent must already exist. Failures are
	            // ignored.
	            f.mkdir();
	        }
	    } catch (Exception e) {
	    }
	}

    public File createDirs(String path) {
        File f = new File(path);
        // mkdirs also creates missing parents. Its result is not checked.
        f.mkdirs();
        return f;
    }

    public boolean exists(String path) {
        File f = new File(path);
        return f.exists();
	}

	/**
	 * 读取文件
	 * @param path path
	 */
    public String readFileText(String path) {
        String res = "";
        try {
            FileInputStream fin = new FileInputStream(path);
            // The buffer is sized from available(). Any exception leaves the result as an empty
            // string.
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer, "UTF-8");
            fin.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public String readFileOrFetch(String filePath, String magazineId) {
        StringBuffer b = new StringBuffer();
        File f = new File(filePath);
        if (f.exists()) {
            java.io.Reader reader;
            try {
                reader = new java.io.InputStreamReader(new FileInputStream(f), "UTF-8");
                int i = -1;
                while ((i = reader.read()) != -1) {
                    b.append((char) i);
                }
                reader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // For a missing file, the magazine directory is deleted and the download is removed
            // through DownloadManager, and the method returns an empty string.
            fetchMagazine(magazineId);
        }
        return b.toString();
    }

    private void fetchMagazine(String magazineId) {
        String dir = MagazinePaths.getInstance().getMagazineDir(Long.parseLong(magazineId));
        File magazineDir = new File(dir);
        deleteRecursive(magazineDir, magazineId);
        DownloadManager.getInstance().removeDownload(Long.valueOf(magazineId).longValue(), true);
    }

    /**递归删除文件夹中的文件 **/
    public void deleteRecursive(File f, String id) {
        if (f.exists()) {
           // Renaming first, to the path plus the current millisecond count, frees the original
           // path at once. Deletion then runs on the renamed copy, and a failed rename deletes
           // nothing.
           File newFile = new File(f.getAbsolutePath()+(System.currentTimeMillis()));
           f.renameTo(newFile);
           if(newFile.isDirectory()) {
               String[] children = newFile.list();
               for (int i = 0; i < children.length; i++) {
                   File childFile = new File(newFile, children[i]);
                   // Each subdirectory recurses and is renamed again before its own files are
                   // deleted. The emptied directory is removed last.
                   if (childFile.isDirectory()) {
                       // 递归删除目录中的子目录下
                       deleteRecursive(childFile, id);
                   } else {
                       if (!childFile.delete()) {
                           LogUtil.i("fileservices", "deleteDirectory 删除失败");
                       } else {
                           LogUtil.i("fileservices", "deleteDirectory 删除成功");
                       }
                   }
               }
               newFile.delete();
           }
        }
    }
}
