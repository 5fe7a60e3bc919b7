/*
 * Lets a form choose a file, choose a gallery image or take a camera photo, then turns the
 * returned Uri into a file path, shrinks large images, builds a server-side name and posts the
 * file as multipart form data on a background task. ShowDiag starts the activity with request code
 * 200 or 201, and the host must pass the result back into Upload, which runs Compress, Initial and
 * UploadFile in that order. photoUri is shared between ShowDiag and Upload so that a camera
 * capture can be read without intent data. ServerPath and UpFile are public outputs set by
 * Initial.
 */
package veltefen.winui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.control.PictureUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadManager
{
	// 技术参数
	Context mContext;
	/**
	 * Optional callback run on the calling thread just before the background upload starts; null
	 * skips it.
	 */
	Delegate uploadbeg;
	Delegate uploadend;
	UIBase _UI;
	/**
	 * Column whose Process text decides the server name; when null, Initial leaves ServerPath and
	 * UpFile as they were.
	 */
	Column column;
	
	// 外部输出
	public String ServerPath = "";
	/**
	 * Name recorded on the local side: the original file name, or the server name when that name
	 * comes from a panel value.
	 */
	public String UpFile = "";

	/**
	 * kind 1 opens a generic file chooser, 2 the image gallery and 3 the camera; any other value
	 * does nothing. The choosers use request code 200 and the camera uses 201, and Upload depends
	 * on these codes.
	 */
	public void ShowDiag(int kind)
	{
		switch (kind)
		{
			case 1:
			{
				// 选择文件
				Intent intent = new Intent();
				intent.setType("*/*"); // 设置类型
				intent.setAction(Intent.ACTION_GET_CONTENT); // 设置动作
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent = Intent.createChooser(intent, "请选择一个要上传的文件");
				_UI.StartActivityForResult(intent, 200);
				break;
			}
			case 2:
			{
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				_UI.StartActivityForResult(intent, 200);
				break;
			}
			case 3:
			{
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values = new ContentValues();
					// An empty MediaStore row is inserted so the camera writes into it. The Uri is
					// kept in photoUri because the capture result carries no data for Upload to
					// read.
					photoUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); // 指定输出的图片
					_UI.StartActivityForResult(it, 201);
				}
				else
				{
					_UI.ShowMessage("内存卡不存在");
				}
				break;
			}
		}
	}
	
	Uri photoUri;
	/**
	 * For code 200 the Uri comes from the result intent. For any other code, Upload reuses the
	 * photoUri that ShowDiag case 3 stored. Any failure is shown as a warning rather than thrown.
	 */
	public void Upload(int requestCode, Intent data)
	{
		try {
			// 选择文件
			if (requestCode == 200)
			{
				// 接收文件路径
				if (data == null) {
					_UI.ShowMessage("选择文件出错");
					return;
				}
				else photoUri = data.getData();
				if (photoUri == null) {
					_UI.ShowMessage("选择文件出错");
					return;
				}
			}

			// 获得图片路径
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = mContext.getContentResolver().query(photoUri,  filePathColumn, null, null, null);
			String sourcePath;
			if (cursor != null) {
			    try {
			        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
			        cursor.moveToFirst();
			        sourcePath = cursor.getString(columnIndex);
			    } finally {
			        cursor.close();
			    }
			} else {
			    sourcePath = photoUri.toString().replace("file://", "");
			}
			
			// 压缩
			File sourcefile = Compress(sourcePath);
			// 上传
			Initial(sourcefile);
			UploadFile(sourcefile, ServerPath);
		}
		catch (Exception ex)
		{
			_UI.ShowWarning(ex);
		}		
	}
	
	/**
	 * Returns the original file when it has no extension, is not a listed image type or is within
	 * the size limit. Otherwise it writes a scaled and possibly rotated copy into the temp folder
	 * under the same name and returns that copy. Example: a 450 KB photo.jpg with a limit of 200
	 * is rescaled and saved as Temp() plus photo.jpg.
	 */
	File Compress(String sourcePath) throws IOException
	{
		// 原始文件
		File sourcefile = new File(sourcePath);
		int pos = sourcefile.getName().lastIndexOf(".");
		if (pos < 0) return sourcefile;
		String PicName = sourcefile.getName();
		PicName.substring(0, pos);
		String ext = PicName.substring(pos).toLowerCase();
		
		// 压缩后文件
		if(".jpg.gif.png.bmp".contains(ext))
		{
			// The limit is compared with the file length divided by 1024, so it is measured in KB;
			// 200 is passed as the fallback.
			double targetsize = FormBase.FM.GetSysInt(3201, 200);// 200kb
			if(Func.ConvertInt(sourcefile.length()/1024) > targetsize)
			{
				Bitmap bt = BitmapFactory.decodeFile(sourcePath);
				// 缩放
				bt = PictureUtils.imageZoom(bt, targetsize);
				// 旋转
				int orgen = FormBase.FM.GetSysInt(3203);
				// Degree values 90, 180 and 270 become EXIF orientation codes. Any other positive
				// value goes to rotateBitmap unchanged, and zero or less skips rotation.
				if (orgen == 90)
					orgen = ExifInterface.ORIENTATION_ROTATE_90;
				else if (orgen == 180)
					orgen = ExifInterface.ORIENTATION_ROTATE_180;
				else if (orgen == 270)
					orgen = ExifInterface.ORIENTATION_ROTATE_270;
				if(orgen > 0)
					bt = PictureUtils.rotateBitmap(bt, orgen);
				// 保存
				sourcePath = Func.Temp() + PicName;
				Func.SaveBitmap(bt, sourcePath);
			}
		}
		return new File(sourcePath);
	}
	
	public UploadManager(UIBase ui, Column col, Delegate uploadbeg, Delegate uploadend)
	{
		_UI = ui;
		mContext = _UI.getContext();
		column =col;
		this.uploadbeg = uploadbeg;
		this.uploadend = uploadend;
	}
	
	/**
	 * Builds ServerPath as \company\table\name. With no Process text, the name is Const.NOWEXT()
	 * plus the original extension. Otherwise Process is split at '('. A head of ID gives
	 * ItemId-basename, and any other head names a panel whose value becomes the name. The '(' part
	 * is kept before the extension. Example: Process "ID(1)", ItemId 7 and a.jpg give 7-a(1).jpg.
	 */
	void Initial(File sourcefile) throws Exception
	{
		if(column != null)
		{
			// The cast requires the UI to be a FormBase whenever a column is set.
			FormBase edit = (FormBase)_UI;
			// 新文件名
			int pos = sourcefile.getName().lastIndexOf(".");
			String oldname = sourcefile.getName();
			if (pos < 0) pos = oldname.length();
			String PicName = oldname.substring(0, pos);
			String ext = oldname.substring(pos);
			// 文件路径
			if(Func.IsNull(column.Process))
			{
				ServerPath = Const.NOWEXT() + ext;
				UpFile = oldname;
			}
			else
			{
				String ss[] = Func.Split(column.Process, "[(]");
				String ex = "";
				if(ss.length > 1)
					ex = "(" + ss[1];
				
				if(ss[0].equals("ID"))
				{
					ServerPath = edit.ItemId + "-" + PicName + ex + ext;
					UpFile = oldname;
				}
				else // 从外部传入名称
				{
					ServerPath = edit.B.GetPanel(ss[0]).GetEditVal() + ex + ext;
					UpFile = ServerPath;
				}
			}
			ServerPath = Func.Format("\\{0}\\{1}\\{2}", FormBase.User.Company, column.Table.RealTable, ServerPath);
		}
	}

	/**
	 * Sends the file as a single multipart part named MyHeadPicture, with ServerPath as its
	 * filename. The first line of the server's reply is the result, and exactly OK counts as
	 * success.
	 */
	private void UploadFile(File sourcefile, String ServerPath) throws Exception
	{
		final File fileupload = sourcefile;
		// uploadbeg runs here on the caller's thread; uploadend runs only after an OK reply, in
		// onPostExecute.
		if(uploadbeg  != null) uploadbeg.Do();
		// 正式执行
		final String urlStr = FormBase.DB.POSTURL + "/uploadport.ashx";
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String result = "";
				HttpURLConnection con = null;
				DataOutputStream ds = null;
				FileInputStream fStream = null;
				BufferedReader br = null;
				try
				{
					String lineEnd = "\r\n";
					String twoHyphens = "--";
					String boundary = "***********";
					URL url = new URL(urlStr);
					con = (HttpURLConnection) url.openConnection();
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "keep-Alive");
					con.setRequestProperty("Charset", "utf-8");
					con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
					ds = new DataOutputStream(con.getOutputStream());
					String newName = ServerPath;
					ds.writeBytes(twoHyphens + boundary + lineEnd);
					ds.writeBytes("Content-Disposition: form-data; " + "name=\"MyHeadPicture\";filename=\""
							+ newName + "\"" + lineEnd);
					ds.writeBytes(lineEnd);
					// 文件
					fStream = new FileInputStream(fileupload);
					/* 设置每次写入10240bytes */
					int bufferSize = 10240;
					byte[] buffer = new byte[bufferSize];
					int length = -1;
					/* 从文件读取数据至缓冲区 */
					while ((length = fStream.read(buffer)) != -1) {
					    /* 将资料写入DataOutputStream中 */
					    ds.write(buffer, 0, length);
					}
					// Closing boundary: CRLF and then --boundary-- end the multipart body.
					ds.writeBytes(lineEnd);
					ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
					/* close streams */
					fStream.close();
					ds.flush();
					/* 取得Response内容 */
					InputStream is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");
					br = new BufferedReader(isr);
					result = br.readLine();
					ds.close();
				}
				catch (Exception e)
				{
					// The error text becomes the result, so onPostExecute shows it as a warning. A
					// null message falls through to the generic failure warning.
					result = e.getMessage();
				}
				finally
				{
					try { if (fStream != null) fStream.close(); } catch (IOException e) { }
					try { if (ds != null) ds.close(); } catch (IOException e) { }
					try { if (br != null) br.close(); } catch (IOException e) { }
					if (con != null) con.disconnect();
				}
				return result;
			}
			protected void onPostExecute(String result) 
			{
				try
				{	if(_UI != null)
					{
						if("OK".equals(result))
						{
							_UI.ShowToast("上传成功");
							if(uploadend!= null) uploadend.Do();
						}
						else if (result !=null)
							_UI.ShowWarning(result);
						else _UI.ShowWarning("上传失败");
					}
				}
				catch(Exception ex)
				{
					_UI.ShowWarning(ex);
				}
				super.onPostExecute(result);
			}
		}
		.execute("");
	}
}
