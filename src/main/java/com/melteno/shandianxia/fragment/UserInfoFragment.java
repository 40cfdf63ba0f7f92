/*
 * Lets a courier edit the profile shown from UserConfig, replace the avatar, and save everything
 * to the server. Tapping the icon opens a camera/album chooser. A crop request leads to
 * CropActivity, and the cropped file's path comes back under the CROP_PICTURE request code. That
 * file is uploaded on a worker thread, and the trimmed response text is kept in mUserIconUrl. The
 * confirm button then posts the profile as JSON through a Volley LoginRequest. The avatar field is
 * sent only if an upload has finished before confirm is pressed, because mUserIconUrl is the only
 * link between the two steps.
 */
package com.melteno.shandianxia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.camera.ImageTools;
import com.melteno.shandianxia.main.CropActivity;
import com.melteno.shandianxia.mode.data.LoginRes;
import com.melteno.shandianxia.mode.data.UserInfo;
import com.melteno.shandianxia.network.LoginRequest;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.LogUtils;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.CircleImageView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserInfoFragment extends Fragment {

    private static final String LOG_TAG = UserInfoFragment.class.getName();

    /**
     * Tapped to pick a new avatar; shows either the stored local icon file or the freshly cropped
     * file.
     */
    private CircleImageView mUserIcon;
    private EditText mUserName;
    private EditText mUserPhone;
    private EditText mUserCardNum;
    private EditText mUserCardDate;
    private TextView mConfirm;
    /**
     * Progress overlay shown from when a cropped image is handed to the upload thread until the
     * upload ends or fails.
     */
    private RelativeLayout mLoadingLayout;
    private UserInfo mUserInfo;
    /**
     * Avatar address taken from the upload response; it stays null until an upload completes, and
     * null keeps "avatar" out of the save request.
     */
    private String mUserIconUrl = null;
    /**
     * Path of the cropped file being uploaded, kept so doResponse can display it once the upload
     * returns.
     */
    private String mFilePath = null;

    /* 请求识别码 */
    private final static int TAKE_PICTURE = 0;
    /**
     * These codes double as the chooser's item indices (camera is 0, album is 1), so the item
     * order in showPicturePicker must match them.
     */
    private final static int CHOOSE_PICTURE = 1;
    /**
     * Request code for a capture or pick that still has to go through the crop screen.
     */
    private final static int CROP = 2;
    /**
     * Request code for CropActivity; its result carries the cropped file path.
     */
    private final static int CROP_PICTURE = 3;

    public static final String UploadImageUrl = "http://www.courier-service.example/settings/imageUploadPort.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_info, null);
        // Each field below is filled only when the stored profile has a non-null value, so missing
        // values leave the layout's defaults in place.
        mUserInfo = UserConfig.getInstance().getUserInfo();
        mUserIcon = (CircleImageView) view.findViewById(R.id.info_user_icon);
        mUserName = (EditText) view.findViewById(R.id.info_user_name);
        mUserPhone = (EditText) view.findViewById(R.id.info_user_phone);
        mUserCardNum = (EditText) view.findViewById(R.id.info_card_num);
        mUserCardDate = (EditText) view.findViewById(R.id.info_card_date);
        mConfirm = (TextView) view.findViewById(R.id.info_confirm);
        mLoadingLayout = (RelativeLayout) view.findViewById(R.id.progressbar_layout);
        mUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always asks for cropping, so the picker's results come back under CROP rather
                // than TAKE_PICTURE or CHOOSE_PICTURE.
                showPicturePicker(true);
            }
        });
        if (mUserInfo.getRealName() != null) {
            mUserName.setText(mUserInfo.getRealName());
        }
        if (mUserInfo.getMobile() != null) {
            mUserPhone.setText(mUserInfo.getMobile());
        }
        if (mUserInfo.getCard() != null) {
            mUserCardNum.setText(mUserInfo.getCard());
        }
        if (mUserInfo.getCardEndTime() != null) {
            mUserCardDate.setText(mUserInfo.getCardEndTime());
        }
        if (mUserInfo.getUserIconFilePath() != null) {
            setLocalImage(mUserInfo.getUserIconFilePath());
        }
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserInfo();
            }

        });
        return view;
    }

    /**
     * Decodes an image file straight into the avatar view; a null or empty path is ignored.
     */
    public void setLocalImage(String fileName)
    {
        if (null == fileName || 0 == fileName.length()) {
            return;
        }
        try {
            // decodeFile returns null for a missing or undecodable file, and then the current
            // avatar is left unchanged.
            Bitmap bm = BitmapFactory.decodeFile(fileName);
            if (bm != null) {
                mUserIcon.setImageBitmap(bm);
            }
        }
        catch (Exception e) {
            LogUtils.e(LOG_TAG, e.getMessage());
        }
        catch (OutOfMemoryError o) {
            LogUtils.e(LOG_TAG, o.getMessage());
        }
    }

    /**
     * Sends the edited profile, plus the uploaded avatar address if there is one, as a JSON body.
     */
    public void updateUserInfo()
    {
        String url = "https://www.courier-service.example/member/login.do";

        Map<String, Object> postData = new HashMap<String, Object>();
        if (mUserIconUrl != null) {
            postData.put("avatar", mUserIconUrl);
        }
        // Field text is sent as typed, without checks, so blank fields go out as empty strings.
        String userName = mUserName.getText().toString();
        String userPhone = mUserPhone.getText().toString();
        String userCard = mUserCardNum.getText().toString();
        String userCardEndTime = mUserCardDate.getText().toString();
        postData.put("role", "courier");
        postData.put("name", userName);
        postData.put("mobile", userPhone);
        postData.put("card", userCard);
        postData.put("card_end_time", userCardEndTime);
        // The map becomes a flat JSON object, e.g.
        // {"role":"courier","name":"...","mobile":"...","card":"...","card_end_time":"..."}; key
        // order is not fixed.
        JSONObject params = new JSONObject(postData);
        LoginRequest<?> strReq = new LoginRequest<LoginRes>(getActivity(), url, params.toString(), LoginRes.class, new Response.Listener<LoginRes>() {

            @Override
            public void onResponse(LoginRes response) {
                if (response != null) {
                    if (response.isStatus()) {
                        Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_LONG).show();
                        UserInfo info = response.getEntry().getUserInfo();
                        // The server's returned profile replaces the stored one, so the next
                        // onCreateView shows what the server accepted.
                        UserConfig.getInstance().storeUserInfo(info);
                        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // commit writes the flag synchronously, so it is already saved when the
                        // host activity reads it after this result.
                        mPreferences.edit().putBoolean(Common.KEY_NEED_UPDATE_USER_INFO, true).commit();
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                        // Marks the host activity's result as OK so its caller can tell the save
                        // succeeded once the activity finishes.
                        getActivity().setResult(Activity.RESULT_OK, new Intent());
                    }
                    else {
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The fragment may be detached by the time the error arrives, so the toast is
                // shown only when an activity is still attached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Offers camera or album as the image source; with isCrop true, both choices return under CROP
     * so the image is routed to the crop screen.
     */
    public void showPicturePicker(boolean isCrop) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("图片来源");
        builder.setNegativeButton("取消", null);
        // Copied into a final local so the anonymous listener below can read it.
        final boolean crop = isCrop;

        builder.setItems(new String[] {
                "拍照", "相册"
        }, new DialogInterface.OnClickListener() {
            // Request code chosen for the item just tapped; it is set on every click before
            // startActivityForResult.
            int REQUEST_CODE;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case TAKE_PICTURE: {
                        /**
                         * 拍照
                         */
                        // 激活相机
                        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // Without cropping, every capture reuses this one name and overwrites the
                        // previous photo.
                        String fileName = "image.jpg";
                        /**
                         * 根据crop判断是否裁剪
                         */
                        if (crop) {
                            REQUEST_CODE = CROP;
                            // 删除上一张截图的图片
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("temp",
                                    Context.MODE_PRIVATE);
                            // Removes the last temporary photo, whose name was saved under
                            // "tempName", before a new one is named.
                            ImageTools.deletePhotoAtPathAndName(Environment.getExternalStorageDirectory()
                                    .getAbsolutePath(), sharedPreferences.getString("tempName", ""));

                            // 照片的命名，目标文件夹下，以当前时间数字串为名称，即可确保每张照片名称不相同。
                            fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                            // 生成截图的时候所要用到的临时文件记得保存，也是在裁剪的时候需要用到的
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The name is saved so onActivityResult can find the photo when the
                            // camera returns no intent data.
                            editor.putString("tempName", fileName);
                            editor.commit();
                        }
                        else {
                            REQUEST_CODE = TAKE_PICTURE;
                        }
                        // The camera writes the full-size photo to this file on external storage
                        // instead of returning it in the result intent.
                        Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(openCameraIntent, REQUEST_CODE);
                        break;
                    }
                    case CHOOSE_PICTURE: {
                        /**
                         *
                         * 处理逻辑和拍照的处理逻辑基本一致
                         */
                        Intent openAlbumIntent = new Intent();
                        openAlbumIntent.setAction(Intent.ACTION_PICK);
                        openAlbumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        if (crop) {
                            REQUEST_CODE = CROP;
                        }
                        else {
                            REQUEST_CODE = CHOOSE_PICTURE;
                        }
                        // setDataAndType sets the data again, this time with an image MIME type,
                        // so the picker lists only images.
                        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(openAlbumIntent, REQUEST_CODE);
                        break;
                    }
                }

            }
        });
        // 显示
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 剪切图片
     *
     * @method 处理根据uri剪切图片
     * @param uri
     */
    public void cropImage(Uri uri, int outputX, int outputY, int requestCode) {

        Intent intent = new Intent();
        intent.putExtra("path", uri);
        intent.setClass(getActivity(), CropActivity.class);

        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens CropActivity on a file path, used for the camera photo saved under the temporary name.
     */
    public void cropImageByNoUri(String filename, int outputX, int outputY, int requestCode){

        Intent intent = new Intent();
        intent.putExtra("filename",filename);
        intent.setClass(getActivity(), CropActivity.class);

        startActivityForResult(intent, requestCode);
    }

    /**
     * Runs on the worker thread started for CROP_PICTURE: it streams the file as the POST body and
     * passes the whole response text to doResponse.
     */
    private void uploadFile(String filename) {
        try {
            String boundary = "*****";// 数据分割线
            // 要上传的服务器URL地址
            URL url = new URL(UploadImageUrl);
            // Each step below may throw; any exception skips the rest and ends in the catch block,
            // which only hides the overlay.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // 准备连接对象:
            con.setDoInput(true);// 允许输入
            con.setDoOutput(true);// 允许输出
            con.setUseCaches(false);// 不允许缓存
            con.setRequestMethod("POST");// 必须大写
            // 设置一堆的请求头:
            con.setRequestProperty("Connection", "Keep-Alive");// 保持连接
            con.setRequestProperty("Charset", "UTF-8");// 设置编码是utf-8
            // 配置多组件用到的属性:
            con.setRequestProperty("enctype", "multipart/form-data;boundary=" + boundary);
            DataOutputStream ds = new DataOutputStream(con.getOutputStream());
            FileInputStream fStream = new FileInputStream(filename); // 读取文件
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            // 从文件读取数据至缓冲区
            while ((length = fStream.read(buffer)) != -1) {
                // 将资料写入DataOutputStream中,一边读一边写
                ds.write(buffer, 0, length);
            }
            fStream.close();
            ds.flush();
            // Opening the input stream sends the request and waits for the server's reply.
            InputStream is = con.getInputStream(); // 获取返回数据
            int ch;
            StringBuffer b = new StringBuffer();
            // Each byte read becomes one char, so the reply is treated as single-byte text.
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }
            doResponse(b.toString());
            ds.close();
        }
        catch (Exception e) {
            // 在界面线程中隐藏加载层
            mLoadingLayout.post(new Runnable() {
                @Override
                public void run() {
                    hideLoadingLayout();
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * 请求返回数据
     *
     * @param response
     */
    private void doResponse(String response) {
        String picUrl = null;
        if (response != null) {
            // The \s* branch matches every whitespace run, so all whitespace is removed, e.g. "
            // abc.jpg\r\n" becomes "abc.jpg".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(response);
            picUrl = m.replaceAll("");
        }
        // Written from the worker thread; a later updateUserInfo reads it to add the "avatar"
        // field.
        mUserIconUrl = picUrl;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLocalImage(mFilePath);
                hideLoadingLayout();
            }
        });
    }

    private void showLoadingLayout()
    {
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoadingLayout()
    {
        mLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 回调成功
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CROP: {
                    // An album pick returns an intent holding the image URI; a camera capture
                    // written to EXTRA_OUTPUT is handled below from the saved temp name.
                    if (null != data) {
                        // 有返回数据时，按其uri跳转到剪切界面
                        Uri uri = data.getData();
                        // 600 is passed as both crop sizes, but cropImage does not forward them.
                        cropImage(uri, 600, 600, CROP_PICTURE);
                        break;
                    }
                    // 没有返回数据时，剪切拍照保存的临时文件
                    String fileName = getActivity().getSharedPreferences("temp", Context.MODE_PRIVATE).getString(
                            "tempName", "");
                    String filePath = new File(Environment.getExternalStorageDirectory(), fileName).getPath();
                    // Rebuilds the same external-storage path the camera was told to write to when
                    // it was launched.
                    cropImageByNoUri(filePath, 600, 600, CROP_PICTURE);
                    break;
                }
                case CROP_PICTURE: {
                    // 从剪切界面直接回传回来的是图片文件的路径

                    final String filename = data.getExtras().getString("file_path");
                    mFilePath = filename;
                    showLoadingLayout();
                    // Network I/O cannot run on the main thread, so the upload goes to a new
                    // thread while the overlay is shown.
                    new Thread() {
                        public void run() {
                            uploadFile(filename);
                        };
                    }.start();
                    break;
                }
            }
        }
    }
}
