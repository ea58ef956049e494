/*
 * Browses a fixed folder on external storage and the folders beneath it. loadFileList refills the
 * shared fileList from the current path, putting the parent folder first whenever the path is
 * below the root, and sets a new adapter. A click either moves path to that folder and reloads, or
 * opens the file in a viewer chosen by MIME type. isUp marks the leading parent row for both the
 * row renderer and the click handler.
 */
package com.example.scorepti;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parcours du dossier Consignes : toucher un dossier l'ouvre, toucher un fichier l'affiche.
 */
public class FileExplore extends ListActivity {

	private final File top = new File(Environment.getExternalStorageDirectory() + "/Consignes");
	private File path = top;
	private final List<File> fileList = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadFileList();
	}

	private void loadFileList() {
		setTitle(path.getName());
		fileList.clear();
		// At the root no parent row is added, so the list never leads above it.
		if (!path.equals(top)) {
			fileList.add(path.getParentFile());
		}
		// listFiles gives null when the path can't be listed; the list then holds only the parent
		// row, if any.
		File[] files = path.listFiles();
		if (files != null) {
			Arrays.sort(files);
			fileList.addAll(Arrays.asList(files));
		}
		setListAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, fileList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				File file = getItem(position);
				int icon;
				if (isUp(position)) {
					view.setText("..");
					icon = R.drawable.directory_up;
				} else {
					view.setText(file.getName());
					icon = file.isDirectory() ? R.drawable.directory_icon : R.drawable.file_icon;
				}
				view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				view.setCompoundDrawablePadding(12);
				return view;
			}
		});
	}

	private boolean isUp(int position) {
		return position == 0 && !path.equals(top);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = fileList.get(position);
		if (isUp(position) || file.isDirectory()) {
			path = file;
			loadFileList();
		} else {
			String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
			startActivity(intent);
		}
	}
}
