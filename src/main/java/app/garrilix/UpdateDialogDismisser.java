package app.garrilix;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import app.hook.ReflectUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * After-hook on a dialog method. The dialog is dismissed only when one of its public fields holds
 * an object that owns a PhoneWindow and also has a String field equal to the localized title.
 */
public final class UpdateDialogDismisser extends XC_MethodHook {

    // Dismisses the dialog when a window-holding field object also carries the "update play services" title
    @Override
    public void afterHookedMethod(MethodHookParam param) {
        try {
            if (param.thisObject instanceof Dialog) {
                Dialog dialog = (Dialog) param.thisObject;
                Context context = dialog.getContext();
                // getIdentifier returns 0 when the resource is missing, and getString(0) then
                // throws. The catch below logs this and leaves the dialog shown.
                String title = context.getString(context.getResources().getIdentifier(
                        "UPDATE_PLAY_SERVICES_FOR_LOCATION_TITLE", "string", "com.google.android.apps.maps"));
                // getFields lists only public fields, inherited ones included. The inner scans use
                // getDeclaredFields, so fields the value's superclasses declare are never checked.
                Field[] fields = param.thisObject.getClass().getFields();
                for (Field field : fields) {
                    Object value = ReflectUtils.getFieldValue(field, param.thisObject);
                    if (value == null) {
                        continue;
                    }
                    Class<?> valueClass = value.getClass();
                    Field windowField = null;
                    for (Field objField : valueClass.getDeclaredFields()) {
                        Object objValue = ReflectUtils.getFieldValue(objField, value);
                        // The window class is internal to the platform, so it is matched by
                        // canonical name rather than by type.
                        if (objValue != null && TextUtils.equals(objValue.getClass().getCanonicalName(), "com.android.internal.policy.PhoneWindow")) {
                            windowField = objField;
                            break;
                        }
                    }
                    if (windowField == null) {
                        continue;
                    }
                    List<Field> fieldList = new ArrayList<>();
                    for (Field field1 : valueClass.getDeclaredFields()) {
                        Object value1 = ReflectUtils.getFieldValue(field1, value);
                        if (value1 != null && TextUtils.equals(value1.getClass().getCanonicalName(), "java.lang.String")) {
                            fieldList.add(field1);
                        }
                    }
                    for (Field field1 : fieldList) {
                        Object o = ReflectUtils.getFieldValue(field1, value);
                        if (title.equals(o)) {
                            // Returning after the first match keeps the dialog from being
                            // dismissed twice.
                            dialog.dismiss();
                            return;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
    }
}
