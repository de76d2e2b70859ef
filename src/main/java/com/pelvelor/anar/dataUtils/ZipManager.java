/*
 * unzip streams each entry of zipFile into a file under location and creates folders as needed.
 */
package com.pelvelor.anar.dataUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded sticker pack (.anar/sticker.zip) into its folder (.anar/Packs/<packId>),
 * keeping the entry names, so the stickers end up as <packId>/<name>.png.
 */
public class ZipManager {

	public void unzip(String zipFile, String location) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				File f = new File(location, ze.getName());
				String dir = new File(location).getCanonicalPath();
				String path = f.getCanonicalPath();
				// Canonical paths must stay under the target folder, so an entry such as ../x
				// aborts the unzip with an IOException; files already written remain.
				if (!path.equals(dir) && !path.startsWith(dir + File.separator))
					throw new IOException("Entry outside target folder: " + ze.getName());
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are made first because entries may come without their own
				// directory entries.
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				try {
					int n;
					// Reads only the current entry, up to its end, in 8 KB chunks.
					while ((n = zin.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
