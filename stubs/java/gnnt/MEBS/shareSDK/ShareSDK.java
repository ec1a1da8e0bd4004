package gnnt.MEBS.shareSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import gnnt.MEBS.shareSDK.entity.Platform;

import java.util.List;

/**
 * Stand-in for the share library: a share window that lists the platforms; the one picked shares the link.
 */
public class ShareSDK {

    private final List<Platform> mPlatforms;
    private int mDefaultThumbRes;
    private String mUrl;
    private String mTitle;
    private String mDescription;
    private String mImgUrl;
    private Bitmap mThumbImage;

    public ShareSDK(List<Platform> platforms) {
        mPlatforms = platforms;
    }

    /**
     * Opens the share window on the main thread; may be called from any thread.
     */
    public void show(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] names = new String[mPlatforms.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = mPlatforms.get(i).getName();
                }
                new AlertDialog.Builder(activity).setTitle(mTitle)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPlatforms.get(which).share(activity, ShareSDK.this);
                            }
                        }).show();
            }
        });
    }

    public int getDefaultThumbRes() {
        return mDefaultThumbRes;
    }

    public void setDefaultThumbRes(int defaultThumbRes) {
        mDefaultThumbRes = defaultThumbRes;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public Bitmap getThumbImage() {
        return mThumbImage;
    }

    public void setThumbImage(Bitmap thumbImage) {
        mThumbImage = thumbImage;
    }
}
