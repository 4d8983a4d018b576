/*
 * Singleton that builds every on-disk path for downloaded magazines from string constants and the
 * external storage root. Paths nest as the root, then the magazine list directory, then one unpack
 * directory per magazine, then per-article folders and shared files. Each builder after the list
 * directory starts from getMagazineDir. Only getArticleHtmlPath touches the file system. Methods
 * taking a String id parse it with Long.parseLong, so a non-numeric id throws
 * NumberFormatException.
 */
package com.zenmenix.weekly.utils;

import android.text.TextUtils;

import java.io.File;

public class MagazinePaths {

    private volatile static MagazinePaths instance = null;

    private MagazinePaths() {
    }

    private static Object lock = new Object();

    /**
     * The method-level synchronized already serializes callers, and the inner check creates the
     * instance once.
     */
    public synchronized static MagazinePaths getInstance() {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new MagazinePaths();
                }
            }
        }
        return instance;
    }

    /**
     * Joined directly to the numeric id, with no separator, to name each magazine's directory.
     */
    private String unpackDirName = "magzineUnpack";
    private String catalogFileName = "catalog.json";
    private String magazineFileName = "magazine.json";

    private String articleFileName = "article.json";
    private String articlePrefix = "article_";
    private String htmlExtension = ".html";
    private String defaultArticleFile = "article.html";

    private String filesDirName = "files";
    private String coverPrefix = "cover";
    private String jpgExtension = ".jpg";
    private String gifExtension = ".gif";

    private String zipExtension = ".zip";

    private String platformDirName = "android";
    private String dataDirName = "data";
    private String appPackageName = "com.zenmenix.weekly";
    private String magazineListDirName = "magazinelist";

    /**
     * The external root followed by android, data and the package name, with no trailing
     * separator.
     */
    public String getAppRootDir() {
        StringBuffer dirName = new StringBuffer();
        dirName.append(StorageUtils2.getInstance().getExternalRoot()).append(File.separator);
        dirName.append(platformDirName).append(File.separator);
        dirName.append(dataDirName).append(File.separator);
        dirName.append(appPackageName);
        return dirName.toString();
    }

    /**
     * Ends with a separator, which getMagazineDir relies on when it appends the unpack name
     * directly.
     */
    public String getMagazineListDir() {
        StringBuffer dirName = new StringBuffer();
        dirName.append(getAppRootDir()).append(File.separator);
        dirName.append(magazineListDirName).append(File.separator);
        return dirName.toString();
    }

    /* 获取整本期刊根目录 */
    public String getMagazineDir(long magazineId) {
        StringBuffer dirName = new StringBuffer();
        // For id 42 this gives <list dir>magzineUnpack42 with no trailing separator, so callers
        // add one before child names.
        dirName.append(getMagazineListDir()).append(unpackDirName).append(magazineId);
        return dirName.toString();
    }

    /* 获取期刊目录路径 catalog.json */
    public String getCatalogPath(long magazineId) {
        StringBuffer catalogPath = new StringBuffer();
        catalogPath.append(getMagazineDir(magazineId)).append(File.separator);
        catalogPath.append(catalogFileName);
        return catalogPath.toString();
    }

    /* 获取期刊json文件路径 magazine.json */
    public String getMagazineJsonPath(long magazineId) {
        StringBuffer jsonPath = new StringBuffer();
        jsonPath.append(getMagazineDir(magazineId)).append(File.separator);
        jsonPath.append(magazineFileName);
        return jsonPath.toString();
    }

    /* 获取文章元数据路径 article.json */
    public String getArticleJsonPath(String magazineId, String articlePath) {
        StringBuffer jsonPath = new StringBuffer();
        // articlePath is a folder name under the magazine directory; for example, "7" gives
        // .../magzineUnpack42/7/article.json.
        jsonPath.append(getMagazineDir(Long.parseLong(magazineId))).append(File.separator);
        jsonPath.append(articlePath).append(File.separator);
        jsonPath.append(articleFileName);
        return jsonPath.toString();
    }

    /**
     * 获取文章路径 article_*.html
     * @param magazineId magazineId
     * @param articleId articleId
     * @param pageIndex pageIndex
     */
    public String getArticleHtmlPath(long magazineId, long articleId, int pageIndex) {
        StringBuffer htmlStringBuffer = new StringBuffer();
        htmlStringBuffer.append(getMagazineDir(magazineId)).append(File.separator);
        htmlStringBuffer.append(articleId).append(File.separator);
        // Magazine 42, article 7 and page 2 give .../magzineUnpack42/7/article_2.html.
        htmlStringBuffer.append(articlePrefix).append(pageIndex).append(htmlExtension);
        String htmlPath = htmlStringBuffer.toString();
        // 需要兼容没有article_
        if (!new File(htmlPath).exists() && pageIndex == 0) {
            StringBuffer noLabelStringBuffer = new StringBuffer();
            noLabelStringBuffer.append(getMagazineDir(magazineId)).append(File.separator);
            noLabelStringBuffer.append(articleId).append(File.separator);
            noLabelStringBuffer.append(defaultArticleFile);
            htmlPath = noLabelStringBuffer.toString();
        }
        return htmlPath;
    }

    /**
     * 获取文章资源路径 cache/files/*.jpg或article_*\files/*.jpg
     * @param magazineId magazineId
     * @param articlePath articlePath
     * @param htmlImageName htmlImageName
     */
    public String getArticleResourcePath(String magazineId, String articlePath, String htmlImageName) {
        String imagePath = null;
        if (htmlImageName.contains("/")) {
            String parts[] = TextUtils.split(htmlImageName, "/");
            // With two or more parts only the first two are kept, joined by the platform
            // separator. For example, "files/p1.jpg" stays files/p1.jpg, while "a/b/c.jpg" becomes
            // a/b.
            if (null != parts && parts.length > 1) {
                imagePath = new StringBuffer().append(parts[0]).append(File.separator).append(parts[1]).toString();
            } else if (null != parts && parts.length == 1) {
                // A single part is kept only if it contains neither "files" nor ".jpg". Otherwise
                // imagePath stays null, and StringBuffer appends it as the text "null".
                if (!parts[0].contains(filesDirName) && !parts[0].contains(jpgExtension)) {
                    imagePath = parts[0];
                }
            } else {
                imagePath = "";
            }
        } else {
            // A name with no slash is used whole; for example, "p1.jpg" gives
            // .../magzineUnpack42/7/p1.jpg.
            imagePath = htmlImageName;
        }
        StringBuffer imagePathBuffer = new StringBuffer();
        imagePathBuffer.append(getMagazineDir(Long.parseLong(magazineId))).append(File.separator);
        imagePathBuffer.append(articlePath).append(File.separator);
        imagePathBuffer.append(imagePath);
        return imagePathBuffer.toString();
    }

    /**
     * 获取期刊其他文件路径
     * @param magazineId magazineId
     * @param filename filename
     */
    public String getMagazineFilePath(String magazineId, String filename) {
        StringBuffer sb = new StringBuffer();
        // filename is appended as given, so it can name a path below the magazine directory.
        sb.append(getMagazineDir(Long.parseLong(magazineId))).append(File.separator);
        sb.append(filename);
        return sb.toString();
    }

    /**
     * 获取封面路径 cache/files/cover*.jpg
     * @param magazineId magazineId
     * @param coverIndex  封面ID
     * @param type  封面图片格式，1 为GIF，其他为JPG
     */
    public String getCoverImagePath(long magazineId, int coverIndex, int type) {
        StringBuffer coverStringBuffer = new StringBuffer();
        coverStringBuffer.append(getMagazineDir(magazineId));
        coverStringBuffer.append(File.separator);
        coverStringBuffer.append(filesDirName);
        coverStringBuffer.append(File.separator);
        coverStringBuffer.append(coverPrefix);
        coverStringBuffer.append(coverIndex);

        // For magazine 42 and index 1, type 1 gives .../magzineUnpack42/files/cover1.gif and any
        // other type gives cover1.jpg.
        if (type == 1) {
            coverStringBuffer.append(gifExtension);
        } else {
            coverStringBuffer.append(jpgExtension);
        }

        return coverStringBuffer.toString();
    }

    /* 获取ZIP包路径 */
    public String getZipPath(String magazineId) {
        StringBuffer zipStringBuffer = new StringBuffer();
        zipStringBuffer.append(getMagazineDir(Long.parseLong(magazineId))).append(File.separator);
        // The archive sits inside the magazine's own directory, and its name uses the id string as
        // passed. For example, "042" gives .../magzineUnpack42/magzineUnpack042.zip.
        zipStringBuffer.append(unpackDirName).append(magazineId).append(zipExtension);
        return zipStringBuffer.toString();
    }

    /* 获取期刊根目录 */
    public String getMagazineDirPath(String magazineId) {
        StringBuffer dirStringBuffer = new StringBuffer();
        // Same directory as getMagazineDir, but with a trailing separator and a String id.
        dirStringBuffer.append(getMagazineDir(Long.parseLong(magazineId))).append(File.separator);
        return dirStringBuffer.toString();
    }
}
