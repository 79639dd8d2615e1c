/*
 * Background worker that runs one job chosen by mode: 0 extracts a RAR, 1 extracts a ZIP, 2
 * compresses files and 3 deletes them. Results reach handler as message codes: 1 carries a
 * percentage in arg1, 2 reports completion, 3 failure, 5 an encrypted archive with no password
 * entered, and 6 a failure with a password supplied. cancel clears the running flag that each loop
 * checks, and a cancelled job sends no completion message. A password retry is built with the copy
 * constructor, and run holds a partial wake lock while the job runs.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;

import lib.core.service.IDownloadService;
import lib.core.service.IOptionService;

import com.elvator.common.SpeakServiceClient;
import com.github.maoabc.unrar.RarEntry;
import com.github.maoabc.unrar.RarFile;
import com.github.maoabc.unrar.UnrarCallback;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;

public class FileTaskThread extends Thread {

    private Context context = null;
    /**
     * Unit depends on the job: bytes for compression, files for extraction and deletion.
     */
    private long doneCount = 0;// 计数
    /**
     * Filled before the work loop so each step can be turned into a percentage.
     */
    private long totalCount = 0;// 总数
    private File targetFile = null;// 压缩包存放路径
    private File sourceFile = null;// 需要解压文件路径
    private String password = "";
    
    private Collection<File> files = null; //被操作的文件
    private Handler handler = null;  //消息处理线程，主要就是用来更新进度信息界面
    /**
     * Last percentage reported; addToZip compares against it to skip repeated messages.
     */
    private int progress= 0;  //进度百分比
    private int mode = 0;  //任务模式
    private String sourcePath=null; //解压存放目录

    /**
     * 删除文件
     * @param files
     * @param handler
     * @param context
     */
    public FileTaskThread(Collection<File> files, Handler handler, Context context){
        // Deletion needs only the file collection; targetFile, sourceFile and sourcePath stay
        // null.
        this.mode = 3;
        this.files = files;
        this.handler = handler;
        this.context = context;
    }
    
    /**
     * 压缩文件
     * @param files
     * @param targetFile
     * @param handler
     * @param context
     */
    public FileTaskThread(Collection<File> files, File targetFile, Handler handler, Context context){
        this.mode = 2;
        this.files = files;
        this.targetFile = targetFile;
        this.handler = handler;
        this.context = context;
    }
    
    /**
     * 用于解压
     * @param sourceFile 
     * @param path 存放目录
     * @param handler
     * @param context
     */
    public FileTaskThread(File sourceFile, String path, int mode, Handler handler, Context context){
        // The caller picks the extraction mode; run treats 1 as ZIP and 0 as RAR.
        this.mode = mode;
        this.sourceFile = sourceFile;
        this.sourcePath =path;
        this.handler = handler;
        this.context = context;
    }
    
    /**
     * 
     * @param fileTask 之前的任务
     * @param password 用于带密码的解压
     */
    public FileTaskThread(FileTaskThread fileTask, String password) {
    	// files and targetFile are not carried over, so the copy suits the extraction modes, which
    	// read sourceFile and sourcePath.
    	this(fileTask.sourceFile, fileTask.sourcePath, fileTask.mode, fileTask.handler, fileTask.context);
    	this.password = password;
    }

    @Override
    public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off, so long archive jobs
		// are not suspended.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "decompressionThread");
		wl.acquire();

        switch (mode) {
        // 解压文件
        case 1:
            this.unzipFiles(this.sourceFile, sourcePath);
            break;
        // 压缩文件
        case 2:
            this.zipFiles(files, targetFile);
            break;
        // 删除文件
        case 3:
            this.deleteFiles(files);
            break;
        // 解压rar
        case 0:
        	this.extractRar(sourceFile, sourcePath);
        	break;
        default:
            break;
        }

        // Released only after the chosen job method returns.
        wl.release();
    }
    
    @SuppressLint("NewApi")
	private void extractRar(File sourceFile, String outputDir) {
    	List<File> files = new ArrayList<File>();
    	
        // Adds a trailing separator when missing, so "/sdcard/out" becomes "/sdcard/out/" while
        // "/sdcard/out/" is used as is.
        String dir = outputDir.charAt(outputDir.length()-1)=='/'||outputDir.charAt(outputDir.length()-1)=='\\'? outputDir: outputDir + File.separator;
        // When both services are present, each entry is first written to a file in the external
        // cache directory and then moved to its target.
        IDownloadService fileWriter = FileUtils.getFileWriter();
        IOptionService fileService = FileUtils.getFileService();
		try {
			RarFile rf = new RarFile(sourceFile.getAbsolutePath());
			// If rf.isEncrypted() holds and no password was entered, the thread sends 5 and stops before
			// anything is written.
			if (rf.isEncrypted() && TextUtils.isEmpty(password)) {// 设置了密码 且密码未输入
		        handler.sendEmptyMessage(5);
				return;
			}

			// First pass counts only file entries, so the progress denominator excludes
			// directories.
			for (RarEntry entry : rf.getEntries(null)) {
                if (!entry.isDirectory()) totalCount++;
            }
			for (final RarEntry entry : rf.getEntries(null)) {
				// After cancel the loop keeps iterating but skips every remaining entry.
				if (entry.isDirectory() || !running) continue;
				final File outputFile = new File(dir, entry.getName());
				// Skips any entry whose resolved path leaves dir, such as a name starting with
				// "../".
				if (!isInsideDir(new File(dir), outputFile)) continue;
				File outputFolder = outputFile.getParentFile();

				if (!outputFolder.exists() || !outputFolder.isDirectory()) {
                  	FileUtils.makeDirs(context, outputFolder);
				}

				final OutputStream out;
				final File cacheFile;
				if (fileWriter != null && fileService != null) {
					// The cache file takes only the entry's base name, so entries with the same
					// base name reuse the same cache path one after another.
					cacheFile = new File(context.getExternalCacheDir(), outputFile.getName());
					out = FileUtils.openOutputStream(context, cacheFile);
				} else {
					out = FileUtils.openOutputStream(context, outputFile);
					cacheFile = null;
				}
				final File fwFile = cacheFile;
				
				// Data may arrive in several chunks. The file is closed and counted once the whole
				// entry has been extracted, an empty one too.
				try {
					rf.extract(entry.getName(), new UnrarCallback() {
						@Override
						public void close() throws IOException {
						}

						@Override
						public String needPassword() {
							// Handed to the native extractor whenever it asks; an empty string
							// means none was entered.
							return password;
						}

						@Override
						public void processData(ByteBuffer bytes, int length) throws IOException {
				            // Copies exactly length bytes out of the buffer before writing them.
				            byte[] packet = new byte[length];
				            bytes.get(packet);
							out.write(packet);
						}
					});
					out.flush();
				} finally {
					out.close();
				}
				// A cached file is moved into the target's parent folder and its cache copy
				// removed; only files written directly are added to the media scan list.
				if (fwFile != null) {
					FileUtils.moveFile(context, fwFile, outputFile.getParentFile());
					fwFile.delete();
				} else {
					files.add(outputFile);
				}

				doneCount++;
				// The counter only grows for file entries, so totalCount is at least 1 here;
				// example: third of four files gives 3*100/4 = 75.
				progress = (int) ((doneCount * 100) / totalCount);
				Message msg = Message.obtain();
				msg.what =1;
				msg.arg1 =progress;
				handler.sendMessage(msg);
			}
        
			if (running) {
				handler.sendEmptyMessage(2); //解压结束
			}
			
		} catch (IOException e) {
			// An IOException after a password was supplied is reported as 6, the password-failure
			// code; without one the error is spoken and 3 is sent.
			if (!TextUtils.isEmpty(password)) {
		        handler.sendEmptyMessage(6);
			} else {
				SpeakServiceClient.getInstance().speak(this.context.getString(R.string.unzip_exception_pl));
				handler.sendEmptyMessage(3);
			}
			e.printStackTrace();
		} catch (Exception e) {
			FileUtils.showFileError(context.getString(R.string.unzip_failed), dir, e);
			handler.sendEmptyMessage(3);
			e.printStackTrace();
		} finally {
			// Runs on success and failure, so files already written directly are still scanned.
			MediaFileScanner.scanFileList(context, files);
		}
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator-ended prefix
     * stops "/a/out2/x" from matching base "/a/out", while "/a/out/x" matches.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
    	String base = dir.getCanonicalPath();
    	String path = file.getCanonicalPath();
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Returns the total byte length of a file or directory tree; a missing path or a directory
     * whose listing is null counts as 0.
     */
    private long computeSize(File file) {
    	if (!file.exists()) {
    		return 0;
    	}
    	
    	if (file.isDirectory()) { //文件夹递归统计体积
			long size = 0;
			File[] fileArray = file.listFiles();

			if (fileArray != null && fileArray.length != 0) {
				for (File subFile : fileArray) {
					size += computeSize(subFile);
				}
			}
			
			return size;
		} else {
			return file.length();
		}
    }

    /**
     * Volatile because cancel is called from another thread while run reads the flag inside its
     * loops.
     */
    private volatile boolean running = true;
    public void cancel() {
    	running = false;
    }
    
    /**
     * 压缩文件
     * @param files
     * @param targetFile
     */
    @SuppressLint("NewApi")
	public void zipFiles(Collection<File> files, File targetFile) {
        
    	IDownloadService fileWriter = FileUtils.getFileWriter();
        IOptionService fileService = FileUtils.getFileService();
        ZipOutputStream output = null;
		File cacheFile = null;
        try {
			final OutputStream out;
			// As in extractRar, the archive is built in the cache directory when both services are
			// present and moved afterwards.
			if (fileWriter != null && fileService != null) {
	       		cacheFile = new File(context.getExternalCacheDir(), targetFile.getName());
				out = FileUtils.openOutputStream(context, cacheFile);
			} else {
				cacheFile = null;
				out = FileUtils.openOutputStream(context, targetFile);
			}
			
            output = new ZipOutputStream(new BufferedOutputStream(out, BUFFER_SIZE));
            // Total bytes are summed first so addToZip can turn bytes written into a percentage.
            for (File f : files) {
            	totalCount += computeSize(f);
            }
            for (File f : files) {
            	if (!running) break;
            	// An empty path makes each top-level item an entry at the archive root.
            	addToZip(f, output, "");
            }
           
            output.flush();
            // The archive is closed before the move so the moved file is complete.
            output.close();
            
            if (cacheFile != null) {
            	FileUtils.moveFile(context, cacheFile, targetFile.getParentFile());
            }
            
            if (running) {
            	Message msg = Message.obtain();
	            msg.what = 2;
	            handler.sendMessage(msg);//压缩结束
            }
        } catch (Exception e) {
        	String path = targetFile.getParent();
        	FileUtils.showFileError(context.getString(R.string.compression_failed), path, e);
            handler.sendEmptyMessage(3);
        } finally {
            // Closes the stream on the exception path; a second close after success is ignored.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ioe) {
            }
            // Deletes the cache copy in every case where one was used, whether the job finished or
            // failed.
            if (cacheFile != null) {
            	cacheFile.delete();
            }
        }
    }
    
    /** 向压缩文件添加文件 */
    private void addToZip(File f, ZipOutputStream out, String path) throws FileNotFoundException, IOException {
        byte data[] = new byte[BUFFER_SIZE];
 
        // Entry name is the parent path plus a separator plus the name: path "" with "a.txt" gives
        // "a.txt", path "docs" gives "docs/a.txt".
        String fileName = new StringBuilder().append(path)
        		.append(path.trim().length() == 0 ? "" : File.separator)
        		.append(f.getName()).toString();
        BufferedInputStream in = null;

        try {
            // Directories add no entry of their own, only their files, so empty directories are
            // not stored.
            if (f.isDirectory()) {
                File[] subFiles = f.listFiles();
                // A directory whose listing fails is skipped without an error.
                if (subFiles == null) return;
                for (File subFile : subFiles) {
                	if (!running) break; // 已取消则停止
                    addToZip(subFile, out, fileName);
                }
                return ;
            }

            int count;
            in = new BufferedInputStream(new FileInputStream(f), BUFFER_SIZE);
            out.putNextEntry(new ZipEntry(fileName));
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
                doneCount += count;
                // Only a change in the whole-number percentage sends a message: with 10000 bytes
                // and 5120-byte reads, 51 is sent and then 100.
                int progress = (int) ((doneCount * 100) / totalCount);
                if (progress != this.progress) {
                    Message msg = Message.obtain();
                    msg.what =1;
                    msg.arg1 =progress;//进度百分比
                    handler.sendMessage(msg);
                    this.progress= progress;
                }
            }
            in.close();
            out.flush();
            out.closeEntry();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    
    /**
     * 解压文件
     * @param inputFile
     * @param outputDir
     */
    @SuppressLint("NewApi")
	public void unzipFiles(File inputFile, String outputDir) {
    	List<File> files = new ArrayList<File>();
        ZipInputStream inFile = null;
        OutputStream outFile = null;
        try {
        	File dirFile = new File(outputDir);
        	// Creates the output directory first so isInsideDir can resolve the base path.
        	FileUtils.makeDirs(context, dirFile);
            // An encrypted archive needs a password: 5 is sent when none was entered, otherwise it
            // is passed to setPassword.
            ZipFile zf = new ZipFile(inputFile);
            if (zf.isEncrypted()) {
            	if (TextUtils.isEmpty(password)) {
            		handler.sendEmptyMessage(5);
            		return;
            	} else {
            		zf.setPassword(password);
            	}
            }
            List<FileHeader> fileHeaderList = zf.getFileHeaders();
            // Starts at the header count. Directory headers are never counted as done, so each one
            // is taken off the total.
            totalCount = fileHeaderList.size();
            
            for (Iterator<FileHeader> iter = fileHeaderList.iterator(); iter.hasNext();) {
            	if (!running) break; // 已取消则停止
            	FileHeader fileHeader = iter.next();
				if (fileHeader.isDirectory()) {
					totalCount--;
				} else {
					String filename = fileHeader.getFileName();
					// Joined with a separator even if outputDir already ends with one; isInsideDir
					// compares canonical paths, which remove the doubled separator.
					String absFileName = outputDir + File.separator + filename;
					File targetFile = new File(absFileName);
					// Entries that resolve outside the output directory are skipped, as in
					// extractRar.
					if (!isInsideDir(dirFile, targetFile)) {
						continue;
					}
					inFile = zf.getInputStream(fileHeader);
					
					{
						byte[] buf = new byte[BUFFER_SIZE];
						int readsize = 0;
						IDownloadService fileWriter = FileUtils.getFileWriter();
						// With the writer service present, bytes go through its descriptor opened
						// for absFileName and closed in finally; otherwise a regular output stream
						// is used.
						if (fileWriter != null) {
							int fd = fileWriter.open(absFileName, false);
							try {
								while ((readsize = inFile.read(buf)) > 0) {
									fileWriter.write(fd, buf, 0, readsize);
								}
							} finally {
								fileWriter.close(fd);
							}
						} else {
							outFile = FileUtils.openOutputStream(context, targetFile);
							while ((readsize = inFile.read(buf)) > 0) {
								outFile.write(buf, 0, readsize);
							}
							outFile.close();
							// Nulling after close keeps the finally block from closing it again.
							outFile = null;
						}
						// Closing the entry's stream checks its CRC.
						inFile.close();
						inFile = null;
						
						files.add(targetFile);
						doneCount++;
		                progress = (int) ((doneCount * 100) / totalCount);
		                Message msg = Message.obtain();
		                msg.what =1;
		                msg.arg1 =progress;
		                handler.sendMessage(msg);  //更新进度百分比
					}
				}
			}
            
            if (running) {
                handler.sendEmptyMessage(2);  //解压结束
            }
        }catch(ZipException e){             
            // A wrong-password error becomes 5 when no password was entered and 6 when one was.
            if (e.getCode() == ZipExceptionConstants.WRONG_PASSWORD) { // 密码错误
    			handler.sendEmptyMessage(TextUtils.isEmpty(password)? 5: 6);
    		} else {
                FileUtils.showFileError(context.getString(R.string.unzip_failed), outputDir, e);
                handler.sendEmptyMessage(3);
            }
        }catch(Exception e){
            FileUtils.showFileError(context.getString(R.string.unzip_failed), outputDir, e);
            handler.sendEmptyMessage(3);
        } finally {
            try {
                if (inFile != null) {
                    inFile.close();
                }
                if (outFile != null) {
                    outFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Scans every file written, even when the loop ended early on an error.
            MediaFileScanner.scanFileList(context, files);
        }
    }
    
    /** 计算删除的文件个数 */
    private int countFiles(File file) {
    	if (!file.exists()) {
    		return 0;
    	}
    	
    	if (file.isDirectory()) { //文件夹递归统计文件个数
			int count = 0;
			File[] fileArray = file.listFiles();

			if (fileArray != null && fileArray.length != 0) {
				for (File subFile : fileArray) {
					count += countFiles(subFile);
				}
			}
			
			return count;
		} else {
			return 1;
		}
    }
   
    /**
     * 删除文件
     * @param files 文件或文件夹
     */
    private void deleteFiles(Collection<File> files) {
    	// The file count is taken before deleting so each deleted file gives a percentage.
    	for (File file : files) {
    		totalCount += countFiles(file);
    	}
    	for (File file : files) {
    		deleteFile(file);
    		// Checked after the recursive call, so a cancel stops before the next top-level item.
    		if (!running) break;
        	// A path that still exists means the delete failed; the spoken message depends on
        	// whether its lowercased path is under /system, under /storage or elsewhere, then 3 is
        	// sent and the remaining items are left.
        	if (file.exists()) {
        		 String filePath = file.getAbsolutePath().toLowerCase(Locale.ENGLISH);//删除失败
        		 if (filePath.startsWith("/system")){
        			 SpeakServiceClient.getInstance().speak(context.getString(R.string.delete_failed_dele));
        		 } else if (filePath.startsWith("/storage")) {
        			 SpeakServiceClient.getInstance().speak(context.getString(R.string.failed_to_delete_p));
        		 } else {
        			 SpeakServiceClient.getInstance().speak(context.getString(R.string.delete_failed));
        		 }
                 handler.sendEmptyMessage(3);
                 return;
        	 }
        }
    
        if (running) {
        	handler.sendEmptyMessage(2);  //删除结束
        }
     }

    /** 递归删除文件 */
    private void deleteFile(File file) {
    	// Checked on every call, so a cancel can leave a directory tree partly deleted.
    	if (!running) return;
    	
        if (file.isDirectory()) { //文件夹递归删除
            File[] fileArray = file.listFiles();
            if (fileArray != null){
                for (File subFile : fileArray) {
                    deleteFile(subFile);
                }
            }
            // Children are removed first so the directory is empty when it is deleted.
            FileUtils.deletePath(context, file);
		} else {
	        FileUtils.deletePath(context, file);
	        doneCount += 1;
	        // Only files advance progress; the guard avoids dividing by zero when nothing was
	        // counted.
	        if (totalCount > 0) progress = (int) ((doneCount * 100) / totalCount);

	        Message msg = Message.obtain();
	        msg.what = 1;
	        msg.arg1 = progress;//当前进度百分比
	        handler.sendMessage(msg);//更新进度百分比
		}
    }

    /**
     * 5120 bytes, used both for read buffers and for stream buffering.
     */
    private final static int BUFFER_SIZE = 5 * 1024;
}
