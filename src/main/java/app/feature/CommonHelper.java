/*
 * Static helpers for feature code: joining strings with concatenation, StringBuilder or
 * StringBuffer, iterating a GWDevice's resource map, showing part of a week-day name in a
 * TextView, checking a controller's device properties, and creating Device or BluefiDevice objects
 * that carry only a model name. None of the methods keep state. Several are thin aliases that just
 * call another helper here, so changing one also changes its alias.
 */
package app.feature;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DateUtils;
import com.melmelio.gateware.resource.device.GWDevice;

import java.util.ArrayList;
import java.util.Iterator;

public class CommonHelper {
    public static int hashClassName(Class<?> type, int hash, int multiplier) {
        // Adds hash to the hash code of the class name, then multiplies; int overflow wraps
        // silently, so a large result can turn negative.
        return (type.getName().hashCode() + hash) * multiplier;
    }

    public static int lengthOfStringWithOffset(Object obj, int offset) {
        // String.valueOf turns null into "null", so a null obj with offset 2 gives 4 + 2 = 6.
        return String.valueOf(obj).length() + offset;
    }

    public static String buildStringWithCapacity(int capacity, String prefix, int num) {
        // The capacity only presizes the builder, and longer text still grows it; capacity 4 with
        // "id" and 12 gives "id12".
        return new StringBuilder(capacity).append(prefix).append(num).toString();
    }

    public static String buildThreeStringsWithCapacity(int capacity, String a, String b, String c) {
        return new StringBuilder(capacity).append(a).append(b).append(c).toString();
    }

    /**
     * Writes into the caller's buffer, so buf keeps the label after the call; the returned string
     * is the whole buffer, including anything it already held.
     */
    public static String appendExceptionLabel(RecyclerView view, StringBuilder buf) {
        buf.append(" ").append(view.toString()).append(", adapter:").append(view.getAdapter())
                .append(", layout:").append(view.getLayoutManager()).append(", context:").append(view.getContext());
        return buf.toString();
    }

    public static String concatInt(String prefix, int num) {
        return prefix + num;
    }

    public static String concatLong(String prefix, long num) {
        return prefix + num;
    }

    public static String concatObjectBetween(String prefix, Object obj, String suffix) {
        // StringBuffer.append(Object) writes "null" for a null obj, so prefix "[" and suffix "]"
        // give "[null]".
        return new StringBuffer().append(prefix).append(obj).append(suffix).toString();
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    public static String concatThreeStrings(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendObjectAndString(StringBuilder buf, Object obj, String str) {
        buf.append(obj);
        buf.append(str);
        return buf.toString();
    }

    public static String appendStrings(StringBuilder buf, String a, String b) {
        buf.append(a);
        buf.append(b);
        return buf.toString();
    }

    public static StringBuilder startBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }

    public static StringBuilder newBuilder(String prefix) {
        // Alias of startBuilder; each call returns a new builder that can still be appended to.
        return startBuilder(prefix);
    }

    public static StringBuilder startBuilderWithInt(String prefix, int num, String suffix) {
        return new StringBuilder().append(prefix).append(num).append(suffix);
    }

    public static Iterator getResourceIterator(GWDevice device) {
        // The iterator is raw and follows the map's own value order, so callers cast each element.
        return device.getResourceList().values().iterator();
    }

    public static Iterator resourceIterator(GWDevice device) {
        return getResourceIterator(device);
    }

    public static void buildDiscardedString(int capacity, String prefix, String suffix) {
        new StringBuilder(capacity).append(prefix).append(suffix).toString();
    }

    /**
     * With start 0 and end 3 the view shows the first three characters of the week-day name; an
     * end past the name's length makes substring throw StringIndexOutOfBoundsException.
     */
    public static void setWeekDaySubstring(Fragment fragment, int dayId, int start, int end, TextView textView) {
        textView.setText(
                DateUtils.weekDay(fragment.getContext(), dayId).substring(start, end)
        );
    }

    public static void setDayText(Fragment fragment, int dayId, int start, int end, TextView textView) {
        setWeekDaySubstring(fragment, dayId, start, end, textView);
    }

    public static void concatDiscardedObject(String prefix, Object obj) {
        String result = prefix + obj;
    }

    public static void addStrings(ArrayList list, Object a, Object b, Object c, Object d) {
        // Appends the four objects in argument order, after whatever the list already holds.
        list.add(a);
        list.add(b);
        list.add(c);
        list.add(d);
    }

    public static boolean controllerHasProperty(DeviceController controller, Object property) {
        // True only when the property collection of the controller's current device contains
        // property.
        return controller.getDevice().getProperties().contains(property);
    }

    public static boolean hasProperty(DeviceController controller, Object property) {
        return controllerHasProperty(controller, property);
    }

    public static BluefiDevice createBluefiDevice(String modelName) {
        // Only the model name is set; every other field keeps what the no-argument constructor
        // leaves.
        BluefiDevice device = new BluefiDevice();
        device.setModelName(modelName);
        return device;
    }

    public static String concatWithObject(String prefix, Object obj) {
        return prefix + obj;
    }

    public static String concatObjectSandwich(String prefix, Object obj, String suffix) {
        return prefix + obj + suffix;
    }

    public static StringBuilder concatToBuilder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static Device createDevice(String modelName) {
        Device device = new Device();
        device.setModelName(modelName);
        return device;
    }

    public static void concatDiscardedStrings(String a, String b) {
        String result = a + b;
    }
}
