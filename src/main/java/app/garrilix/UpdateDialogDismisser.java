/*
 * Dismisses a Dialog after a hooked method returns, when the dialog shows a title looked up by
 * name in the com.google.android.apps.maps package. It scans each public field of the dialog for
 * an object that also holds a PhoneWindow in one of its declared fields, then compares every
 * String field of that object with the title. Failures are logged and leave the dialog as it was.
 */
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

public final class UpdateDialogDismisser extends XC_MethodHook {

    // Dismisses the dialog when a window-holding field object also carries the "update play services" title
    @Override
    public void afterHookedMethod(MethodHookParam param) {
        try {
            if (param.thisObject instanceof Dialog) {
                Dialog dialog = (Dialog) param.thisObject;
                Context context = dialog.getContext();
                // getIdentifier returns 0 when the resource is missing, and getString(0) then
                // throws; the outer catch logs this and leaves the dialog open.
                String title = context.getString(context.getResources().getIdentifier(
                        "UPDATE_PLAY_SERVICES_FOR_LOCATION_TITLE", "string", "com.google.android.apps.maps"));
                // getFields returns only public fields, inherited ones included, while the inner
                // loops read the declared fields of each value.
                Field[] fields = param.thisObject.getClass().getFields();
                for (Field field : fields) {
                    Object value = ReflectUtils.getFieldValue(field, param.thisObject);
                    if (value == null) {
                        continue;
                    }
                    Class<?> valueClass = value.getClass();
                    Field windowField = null;
                    // The first field holding a PhoneWindow is enough to treat the object as the
                    // dialog's window holder.
                    for (Field objField : valueClass.getDeclaredFields()) {
                        Object objValue = ReflectUtils.getFieldValue(objField, value);
                        if (objValue != null && TextUtils.equals(objValue.getClass().getCanonicalName(), "com.android.internal.policy.PhoneWindow")) {
                            windowField = objField;
                            break;
                        }
                    }
                    if (windowField == null) {
                        continue;
                    }
                    List<Field> stringFields = new ArrayList<>();
                    for (Field valueField : valueClass.getDeclaredFields()) {
                        Object fieldValue = ReflectUtils.getFieldValue(valueField, value);
                        // Matching is by exact canonical class name, so only plain String values
                        // are collected, not other CharSequence types.
                        if (fieldValue != null && TextUtils.equals(fieldValue.getClass().getCanonicalName(), "java.lang.String")) {
                            stringFields.add(valueField);
                        }
                    }
                    for (Field stringField : stringFields) {
                        Object text = ReflectUtils.getFieldValue(stringField, value);
                        // equals is false for a null text, so cleared fields never match; the
                        // first match dismisses the dialog and ends the whole search.
                        if (title.equals(text)) {
                            dialog.dismiss();
                            return;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any reflection or resource failure is logged here instead of reaching the hooked
            // call.
            XposedBridge.log(t);
        }
    }
}
