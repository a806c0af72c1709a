/*
 * Static helpers for the SDK's views and share flow. They hit-test touches against a window's
 * bounds, paint views with generated backgrounds, and build text/plain ACTION_SEND intents pinned
 * to one package. The intent path is layered: findIntentForPackage resolves the target first,
 * getDefaultEmailPackage probes a fixed list through it, and generateEmailIntent decorates the
 * resolved intent with recipients, CC, subject and body. File sharing is gated by
 * isExternalStorageReadable, which goes through canAccessExternalStorage and hasPermission. The
 * only shared state is constant, and the two switch methods map an app type to drawable or color
 * resource ids.
 */
package com.normezo.view.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoGeneralCons;
import com.normezo.sdk.NormeZoLogger;

import java.io.File;
import java.util.List;

public class NormeZoUtils {
    public static final String TAP_REASON_SDK_LOG_TAG = "NormeZo";

    /**
     * Order matters: getDefaultEmailPackage returns the first entry that resolves, so the default
     * package of the EMAIL app type wins over the others, which are tried in array order.
     */
    private static final String[] EMAIL_PACKAGES = {NormeZoGeneralCons.NormeZoAppType.EMAIL.getDefaultPackage(),
            "com.yahoo.mobile.client.android.mail", "com.outlook.Z7", "ru.mail.mailapp"};



    /**
     * Coordinates are window-relative, and the window is widened by the scaled touch slop on every
     * side. Example with slop 16 and width 1080: x = -10 and x = 1096 are inside, while x = -17
     * and x = 1097 are outside. The int cast truncates toward zero, so a getX of -16.9 becomes -16
     * and counts as inside.
     */
    public static boolean isOutOfBounds(MotionEvent event, Context context, Window window) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = window.getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    /**
     * Bold keeps the current family and asks for the BOLD style. For normal, Typeface.create
     * derives a non-bold variant first, because passing an already bold typeface with NORMAL would
     * leave it bold.
     */
    public static void setTextViewStyle(TextView text, boolean isBold) {
        if (isBold) {
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
        } else {
            text.setTypeface(Typeface.create(text.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        }
    }

    /**
     * Passes 0 as the pressed color, so a clickable view gets a transparent pressed state rather
     * than none.
     */
    public static void setBackgroundColor(View view, int newColor) {
        setBackgroundColor(view, newColor, 0);
    }

    /**
     * Passes 0 as the stroke, so no border is drawn.
     */
    public static void setBackgroundColor(View view, int newColor, int pressColor) {
        setBackgroundColor(view, newColor, pressColor, 0);
    }

    /**
     * Builds a rectangle background for the default state and, only if the view is clickable at
     * call time, a flat color for the pressed state. Clickability set later does not add the
     * pressed state. bgColor and selectColor are color values, but strokeColor is a color resource
     * id that is resolved here, and 0 means no stroke.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackgroundColor(View view, int bgColor, int selectColor,
            int strokeColor) {
        final GradientDrawable gd = new GradientDrawable();
        gd.mutate();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(bgColor);
        if (strokeColor != 0) {
            // Draws a 1 px border using the resolved resource color.
            gd.setStroke(1, view.getResources().getColor(strokeColor));
        }

        StateListDrawable states = new StateListDrawable();
        // The pressed state is added before the empty state set because StateListDrawable uses the
        // first match, and an empty set matches every state.
        if (view.isClickable()) {
            states.addState(new int[] {android.R.attr.state_pressed},
                    new ColorDrawable(selectColor));
        }
        states.addState(new int[] {}, gd);
        // setBackground exists only from API 16; older versions fall back to
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= 16){
            view.setBackground(states);
        } else {
            view.setBackgroundDrawable(states);
        }
    }

    /**
     * Returns null for a null package without querying, and also when no activity of that package
     * handles a text/plain send under MATCH_DEFAULT_ONLY. Otherwise it returns the intent already
     * carrying the type and the package.
     */
    public static Intent findIntentForPackage(PackageManager packageManager, final String packageName) {
        Intent intent = null;
        if (packageName != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(packageName);
            final List<ResolveInfo> intentActivitiesList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if ((intentActivitiesList == null || intentActivitiesList.isEmpty())) {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Returns null when none of the listed packages resolves.
     */
    public static String getDefaultEmailPackage(PackageManager packageManager) {
        String defaultEmailPackage = null;
        for (String packageName : EMAIL_PACKAGES) {
            if (findIntentForPackage(packageManager, packageName) != null) {
                defaultEmailPackage = packageName;
                break;
            }
        }
        return defaultEmailPackage;
    }

    /**
     * MULTIPLY scales each channel by the new color. A white pixel becomes exactly newColor and a
     * black pixel stays black, so this tints light icons.
     */
    public static void changeDrawableColor(Drawable drawable, int newColor) {
        drawable.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The recipient comes from the SDK configuration's support email, and no body is added because
     * msg is null.
     */
    public static Intent generateFeedbackEmailIntent(PackageManager packageManager, final String destPackage, String title) {

        return generateEmailIntent(packageManager, destPackage, title, NormeZo.getConf().getSupportEmail(), null);
    }

    /**
     * Returns null when destPackage is null or does not resolve a text/plain send, so callers must
     * check before starting an activity. An empty supportMail or msg simply adds no EXTRA_EMAIL or
     * EXTRA_TEXT.
     */
    public static Intent generateEmailIntent(PackageManager packageManager, final String destPackage, String title, String supportMail, String msg) {
        Intent emailIntent = findIntentForPackage(packageManager, destPackage);
        if (emailIntent == null) {
            emailIntent = null;
        } else {
            if(!TextUtils.isEmpty(supportMail)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportMail});
            }

            if(!TextUtils.isEmpty(msg)) {
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            }
            // When feedback monitoring is on and the configured support mail is not the default
            // one, the default support address is copied in as CC.
            if (NormeZo.getConf().isMonitorUserFeedback() && !NormeZo.getConf().isDefaultSupportMail()) {
                String supportEmail = NormeZo.getConf().getDefaultSupportEmail();
                emailIntent.putExtra(Intent.EXTRA_CC, new String[] {supportEmail});
            }
            // The subject is always set, even when title is null. The MIME type stays the
            // text/plain that the resolution check passed with.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.setType("text/plain");
        }
        return emailIntent;
    }

    /**
     * Gives the view an oval background with a 3 px border. Here strokeColor is a raw color value,
     * not a resource id, and 0 skips the border.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void createRoundView(View view, int backgroudColor, int strokeColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.mutate();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(backgroudColor);
        if (strokeColor != 0) {
            gd.setStroke(3, strokeColor);
        }
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            view.setBackground(gd);
        } else {
            view.setBackgroundDrawable(gd);
        }
    }


    /**
     * A read-only mount counts as readable. The result is false when the access check fails, when
     * storage is in any other state, or when anything throws.
     */
    public static boolean isExternalStorageReadable(Context context) {
        try {
            if (canAccessExternalStorage(context)) {
                String state = Environment.getExternalStorageState();
                return (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
            }
        } catch (Throwable e) {}

        return false;
    }

    /**
     * From KitKat on, the result is true regardless of the permission checks above it. Below
     * KitKat, a granted WRITE_EXTERNAL_STORAGE permission alone gives true.
     */
    private static boolean canAccessExternalStorage(Context context) {
        boolean granted = false;
        //android.permission.WRITE_EXTERNAL_STORAGE before android.os.Build.VERSION_CODES.KITKAT
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT
                && hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE.toString(), context)) {
            granted = true;
        } else if(hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE.toString(), context)
                && hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, context)) {
            granted = true;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                granted = true;
        }
        return granted;
    }

    /**
     * Splits at API 23. Before it, permissions are install-time and are checked through
     * PackageManager; from it, Context.checkSelfPermission reports the runtime grant.
     */
    public static boolean hasPermission(String permission, final Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return hasPermissionPreM(permission, context);
        } else {
            return hasPermissionPostM(permission, context);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private static boolean hasPermissionPostM(String permission, final Context context) {
        boolean granted = false;
        try {
            if (null != context && !TextUtils.isEmpty(permission)) {
                    granted = context.checkSelfPermission(permission) ==
                            PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable t) {
            NormeZoLogger.innerErrorLog(t);
        }
        return granted;
    }


    /**
     * Asks PackageManager about this app's own package name, with the same null, empty and failure
     * handling as hasPermissionPostM.
     */
    private static boolean hasPermissionPreM(String permission, final Context context) {
        boolean granted = false;
        try {
            if (null != context && !TextUtils.isEmpty(permission)) {
                    granted = context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable t) {
            NormeZoLogger.innerErrorLog(t);
        }
        return granted;
    }

    @TargetApi(16)
    public static void createBorderWithRoundedCorners(View view, int backgroudColor, int strokeColor,
                                                                   float radius) {
        createBorderWithRoundedCorners(view, backgroudColor, strokeColor, radius, 3);
    }

    @TargetApi(16)
    public static void createBorderWithRoundedCorners(View view, int backgroudColor, int strokeColor,
                                                      float radius, int strokeWidth) {
        GradientDrawable gd = new GradientDrawable();
        gd.mutate();
        gd.setColor(backgroudColor);
        gd.setCornerRadius(radius);
        gd.setStroke(strokeWidth, strokeColor);
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            view.setBackground(gd);
        } else {
            view.setBackgroundDrawable(gd);
        }
    }

    /**
     * Looks the name up only among drawables in the app's own package and returns 0 when no such
     * drawable exists.
     */
    public static int getDrawableResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }



    public static void addShareImageIntentParams(Intent intent, String pathName, Context context) {
        try {
            if (!TextUtils.isEmpty(pathName) && NormeZoUtils.isExternalStorageReadable(context)) {
                File send_file = new File(pathName);
                if (send_file.exists()) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(send_file));
                    intent.setType("*/*");
                }
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Reads the icon of the calling app itself, taken from its own ApplicationInfo.
     */
    public static Drawable getAppIcon(Context context) {
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    /**
     * Starts from tap_reason_10, which is also the EMAIL icon, so any app type without a case
     * keeps that drawable. A null appType makes the enum switch throw NullPointerException.
     */
    public static int getDefaultTopIconByAppType(NormeZoGeneralCons.NormeZoAppType appType) {
        int defaultTopIconResourceId = R.drawable.tap_reason_10;
        switch (appType) {
            case FACEBOOK: {
                defaultTopIconResourceId = R.drawable.tap_reason_facebook_6;
                break;
            }
            case TWITTER: {
                defaultTopIconResourceId = R.drawable.tap_reason_19;
                break;
            }
            case WHATSAPP: {
                defaultTopIconResourceId = R.drawable.tap_reason_whatsapp_3;
                break;
            }
            case KAKAO: {
                defaultTopIconResourceId = R.drawable.tap_reason_kakao_2;
                break;
            }
            case VK:  {
                defaultTopIconResourceId = R.drawable.tap_reason_vk_3;
                break;
            }
            case WECHAT: {
                defaultTopIconResourceId = R.drawable.tap_reason_wechat_2;
                break;
            }
            case KIK: {
                defaultTopIconResourceId = R.drawable.tap_reason_kik_1;
                break;
            }
            case LINE: {
                defaultTopIconResourceId = R.drawable.tap_reason_line_2;
                break;
            }
            case VIBER: {
                defaultTopIconResourceId = R.drawable.tap_reason_viber_1;
                break;
            }
            case SMS: {
                defaultTopIconResourceId = R.drawable.tap_reason_sms_1;
                break;
            }
            case HANGOUTS: {
                defaultTopIconResourceId = R.drawable.tap_reason_google_hangouts_1;
                break;
            }
            case SKYPE: {
                defaultTopIconResourceId = R.drawable.tap_reason_skype_1;
                break;
            }
            case SLACK: {
                defaultTopIconResourceId = R.drawable.tap_reason_slack_3;
                break;
            }
            case ODNOKLASSNIKI: {
                defaultTopIconResourceId = R.drawable.tap_reason_ok_2;
                break;
            }
            case SNAPCHAT: {
                defaultTopIconResourceId = R.drawable.tap_reason_snapchat_1;
                break;
            }
            case INSTAGRAM: {
                defaultTopIconResourceId = R.drawable.tap_reason_instagram_6;
                break;
            }
            case PINTEREST: {
                defaultTopIconResourceId = R.drawable.tap_reason_pinterest_1;
                break;
            }
            case EMAIL: {
                defaultTopIconResourceId = R.drawable.tap_reason_10;
                break;
            }
            case LINKEDIN: {
                defaultTopIconResourceId = R.drawable.tap_reason_linkedin_1;
                break;
            }
            case TUMBLER: {
                defaultTopIconResourceId = R.drawable.tap_reason_tumbler_1;
                break;
            }
            case GROUPME: {
                defaultTopIconResourceId = R.drawable.tap_reason_group_me_1;
                break;
            }
            case TANGO: {
                defaultTopIconResourceId = R.drawable.tap_reason_tango_1;
                break;
            }
            case IMO: {
                defaultTopIconResourceId = R.drawable.tap_reason_imo_1;
                break;
            }
            case TELEGRAM: {
                defaultTopIconResourceId = R.drawable.tap_reason_telegram_6;
                break;
            }
            case GOOGLE_MESSENGER: {
                defaultTopIconResourceId = R.drawable.tap_reason_google_messanger_1;
                break;
            }
        }
        return defaultTopIconResourceId;

    }

    /**
     * Returns a color resource id, not a color value, so callers must resolve it. App types
     * without a case, and EMAIL explicitly, get the white resource.
     */
    public static int getDefaultHeaderColorResource(NormeZoGeneralCons.NormeZoAppType appType) {
        int headerColor = R.color.tap_reason_white;
        switch (appType) {
            case FACEBOOK: {
                headerColor = R.color.tap_reason_facebook_title;
                break;
            }
            case TWITTER: {
                headerColor = R.color.tap_reason_twitter_title;
                break;
            }
            case WHATSAPP: {
                headerColor = R.color.tap_reason_whatsapp_title;
                break;
            }
            case KAKAO: {
                headerColor = R.color.tap_reason_kakao_title;
                break;
            }
            case VK:  {
                headerColor = R.color.tap_reason_vk_title;
                break;
            }
            case WECHAT: {
                headerColor = R.color.tap_reason_wechat_title;
                break;
            }
            case KIK: {
                headerColor = R.color.tap_reason_kik_title;
                break;
            }
            case LINE: {
                headerColor = R.color.tap_reason_line_title;
                break;
            }
            case VIBER: {
                headerColor = R.color.tap_reason_viber_title;
                break;
            }
            case SMS: {
                headerColor = R.color.tap_reason_sms_title;
                break;
            }
            case HANGOUTS: {
                headerColor = R.color.tap_reason_google_hangouts_title;
                break;
            }
            case SKYPE: {
                headerColor = R.color.tap_reason_skype_title;
                break;
            }
            case SLACK: {
                headerColor = R.color.tap_reason_slack_title;
                break;
            }
            case ODNOKLASSNIKI: {
                headerColor = R.color.tap_reason_odnoklassniki_title;
                break;
            }
            case SNAPCHAT: {
                headerColor = R.color.tap_reason_snapchat_title;
                break;
            }
            case INSTAGRAM: {
                headerColor = R.color.tap_reason_instagram_title;
                break;
            }
            case PINTEREST: {
                headerColor = R.color.tap_reason_pinterest_title;
                break;
            }
            case EMAIL: {
                headerColor = R.color.tap_reason_white;
                break;
            }
            case LINKEDIN: {
                headerColor = R.color.tap_reason_linkedin_title;
                break;
            }
            case TUMBLER: {
                headerColor = R.color.tap_reason_tumbler_title;
                break;
            }
            case GROUPME: {
                headerColor = R.color.tap_reason_groupme_title;
                break;
            }
            case TANGO: {
                headerColor = R.color.tap_reason_tango_title;
                break;
            }
            case IMO: {
                headerColor = R.color.tap_reason_imo_title;
                break;
            }
            case TELEGRAM: {
                headerColor = R.color.tap_reason_telegram_title;
                break;
            }
            case GOOGLE_MESSENGER: {
                headerColor = R.color.tap_reason_google_messenger_title;
                break;
            }
        }
        return headerColor;
    }
}
