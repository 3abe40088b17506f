package com.tencent.mm;

import static com.tencent.mm.opensdk.constants.ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * Stand-in for the WeChat app (package com.tencent.mm), which can't be had here. It installs the
 * package in Robolectric's package manager, takes the auth request that the SDK started towards
 * WeChat and answers it through the SDK's own channel, as WeChat does once the user has chosen.
 * It has no Tencent certificate, so an IWXAPI made with checkSignature=true rejects it.
 */
public final class WeChatStandIn {
    private final Application app;

    private WeChatStandIn(Application app) {
        this.app = app;
    }

    public static WeChatStandIn install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = WXAPP_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        return new WeChatStandIn(app);
    }

    /**
     * Answers the auth request that the SDK last started towards WeChat with the user's choice:
     * ERR_OK (agree), ERR_USER_CANCEL, ERR_AUTH_DENIED or any other errCode.
     */
    public void answer(int errCode) throws Exception {
        Intent request = shadowOf(app).getNextStartedActivity();
        if (request == null || !WXAPP_PACKAGE_NAME.equals(request.getComponent().getPackageName())) {
            throw new IllegalStateException("no request was sent to WeChat");
        }
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = req.state;
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            resp.code = UUID.randomUUID().toString();
        }
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(app.createPackageContext(WXAPP_PACKAGE_NAME, 0), args);
    }
}
