/*
 * Persists lists per scope class and file name under the instance state directory. Saving wraps
 * the list with Parceler, stores it in a Bundle under "key" and writes the marshalled Parcel bytes
 * to the file. Loading unmarshalls the bytes and unwraps the same entry. A missing file loads as
 * null, and deleting a missing file does nothing.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.Parcels;

import java.io.File;
import java.util.List;

public class ListStore {
	public static void saveList(Context context, Class<?> scope, String fileName, List<?> list) {
		String path = FilePaths.getInstanceStatePath(context, scope, fileName);
		Parcel parcel = toParcel(list);
		FileUtils.writeBytesByPath(path, parcel.marshall());
		// The Parcel is recycled only after its bytes have been written.
		parcel.recycle();
	}

	@SuppressWarnings("rawtypes")
	public static List loadList(Context context, Class<?> scope, String fileName) {
		String path = FilePaths.getInstanceStatePath(context, scope, fileName);
		if (!FileUtils.fileExists(path))
			return null;
		byte[] data = FileUtils.readBytesByPath(path); 
		// The Bundle is read with the scope's class loader, so the wrapped classes must be
		// reachable from it.
		return (List) Parcels.unwrap(fromParcel(scope.getClassLoader(), data));
	}

	public static boolean hasList(Context context, Class<?> scope, String fileName) {
		String path = FilePaths.getInstanceStatePath(context, scope, fileName);
		return FileUtils.fileExists(path);
	}

	public static void deleteList(Context context, Class<?> scope, String fileName) {
		String path = FilePaths.getInstanceStatePath(context, scope, fileName);
		File file = new File(path);
		if (file.exists())
			file.delete();
	}

	private static Parcel toParcel(Object obj){
		Parcelable fileHolder = Parcels.wrap(obj);
		Bundle bundle = new Bundle();
		bundle.putParcelable("key", fileHolder);
		Parcel data = Parcel.obtain();
		bundle.writeToParcel(data, 0);
		return data;
	}

	private static Parcelable fromParcel(ClassLoader loader, byte[] data) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		// Rewinds to the start so readBundle reads what unmarshall just filled in.
		parcel.setDataPosition(0);

		Parcelable filePointer = parcel.readBundle(loader).getParcelable("key");
		parcel.recycle();
		return filePointer;
	}
}
