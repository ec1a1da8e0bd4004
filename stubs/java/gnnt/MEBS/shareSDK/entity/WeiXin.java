package gnnt.MEBS.shareSDK.entity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import gnnt.MEBS.shareSDK.ShareSDK;

/**
 * Stand-in for the share library: WeChat, friends (scene 0) or moments (scene 1), through the WeChat OpenSDK.
 */
public class WeiXin extends Platform {

    private static final int THUMB_SIZE = 120;

    private final String mAppId;
    private final int mScene;

    public WeiXin(String appId, int scene) {
        mAppId = appId;
        mScene = scene;
    }

    @Override
    public String getName() {
        return mScene == SendMessageToWX.Req.WXSceneTimeline ? "微信朋友圈" : "微信好友";
    }

    @Override
    public boolean share(Activity activity, ShareSDK content) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, mAppId, true);
        api.registerApp(mAppId);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = content.getUrl();
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = content.getTitle();
        message.description = content.getDescription();
        Bitmap thumb = content.getThumbImage();
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(activity.getResources(), content.getDefaultThumbRes());
        }
        if (thumb != null) {
            message.setThumbImage(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = mScene;
        return api.sendReq(req);
    }
}
