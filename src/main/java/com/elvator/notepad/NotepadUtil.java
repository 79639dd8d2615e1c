/*
 * Static helpers for notes. docToTxt extracts the text of a Word file with Apache POI and writes
 * it beside the source as a .txt file, through the appending writeToFile. shareText offers plain
 * text to the system share chooser.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class NotepadUtil
{

	/**
	 * Returns the path of the written .txt file, or null when the path is null, the extension is
	 * neither .doc nor .docx, or extraction fails. The extension check ignores case, so
	 * report.DOCX yields report.txt.
	 */
	public static String docToTxt(String filePath) 
	{
		String lowerPath = filePath == null ? "" : filePath.toLowerCase(Locale.ENGLISH);
		if (lowerPath.endsWith(".doc") || lowerPath.endsWith(".docx"))
		{
			String outPath =filePath.substring(0,filePath.lastIndexOf("."));
			File txtFile = new File(outPath+".txt");
			// writeToFile appends, so an older .txt of the same name is removed first; otherwise a
			// second conversion would leave the text in the file twice.
			if (txtFile.exists()) 
			{
				txtFile.delete();
			}
		}
		String fileName =null;
		if(filePath!=null)
		{
			if(filePath.toLowerCase(Locale.ENGLISH).endsWith(".doc"))
			{
				// Drops the four-character extension, so a/b.doc becomes a/b.txt; the .docx branch
				// drops five characters the same way.
				String txtName=filePath.substring(0, filePath.length()-4)+".txt";
				FileInputStream fis = null;
				POIFSFileSystem pfs = null;
				try 
				{
					fis = new FileInputStream(filePath);
					pfs = new POIFSFileSystem(fis);
					HWPFDocument doc = new HWPFDocument(pfs);
					String content = doc.getText().toString();
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < content.length(); i++) 
					{
						char ch = content.charAt(i);
						// Each carriage return in the extracted text becomes a newline, so
						// paragraph breaks show as line breaks in the .txt.
						if (ch == '\r') 
						{
							sb.append("\n");
						} 
						else 
						{
							sb.append(ch);
						}
					}
					writeToFile(sb.toString(), txtName);
					fileName = txtName;
				} 
				catch (Exception e)
				{ 
				} 
				finally 
				{
					try 
					{
						if (fis != null)
							fis.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
			else if(filePath.toLowerCase(Locale.ENGLISH).endsWith(".docx"))
			{
				String txtName=filePath.substring(0, filePath.length()-5)+".txt";
				FileInputStream fis = null;
				try 
				{
					fis = new FileInputStream(filePath);
					XWPFDocument xwpf_doc = new XWPFDocument(fis);
					XWPFWordExtractor ext = new XWPFWordExtractor(xwpf_doc);
					String ss = ext.getText();
					writeToFile(ss,txtName);
					fileName = txtName;
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try {
						if (fis != null)
							fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return fileName;
	}
	/**
	 * Opens a chooser rather than a fixed target, so the user picks which app receives the text.
	 */
	public static void shareText(Activity activity, String shareText)
	{
		Intent t = new Intent(Intent.ACTION_SEND);
		t.putExtra(Intent.EXTRA_TEXT, shareText);
		t.setType("text/plain");
		activity.startActivity(Intent.createChooser(t, activity.getString(R.string.choose_a_way_to_sha)));
	}
	/**
	 * Appends to the file, creating it if absent; errors are printed and rethrown unchecked.
	 */
	private static void writeToFile(String content, String fileName)
	{
		BufferedWriter bw = null;
		try
		{
			File file = new File(fileName);
			bw = new BufferedWriter(new FileWriter(file, true));
			bw.write(content);
			bw.flush();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		finally
		{
			try 
			{
				bw.close();
			} catch (Exception e) {
			}
		}
	}
}
