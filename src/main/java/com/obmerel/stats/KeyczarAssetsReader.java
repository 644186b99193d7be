/*
 * Serves Keyczar its key set from app assets: the metadata and each key version are read as UTF-8
 * text from one assets folder. Reads go through CPluginManager's main context, which must exist
 * before the first read.
 */
package com.obmerel.stats;

import com.obmerel.core.common.CPluginManager;

import org.keyczar.KeyMetadata;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Keyczar key set (the "meta" file and one file per key version) from an assets folder.
 */
public class KeyczarAssetsReader implements KeyczarReader {
	private final String mLocation;

	public KeyczarAssetsReader(String assetDir) {
		// The trailing slash is added only when missing, so "keys" and "keys/" read the same
		// files.
		mLocation = assetDir.endsWith("/") ? assetDir : assetDir + "/";
	}
	public String getKey(int version) throws KeyczarException {
		return readAsset(String.valueOf(version));
	}
	public String getKey() throws KeyczarException {
		// Reads the metadata to find the primary version, then reads that version's file; for
		// example, primary version 2 reads the file "2".
		return getKey(KeyMetadata.read(getMetadata()).getPrimaryVersion().getVersionNumber());
	}
	public String getMetadata() throws KeyczarException {
		return readAsset("meta");
	}
	private String readAsset(String name) throws KeyczarException {
		try {
			InputStream in = CPluginManager.getInstance().getMainContext().getAssets().open(mLocation + name);
			try {
				return new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Any asset read failure, including a missing file, reaches Keyczar as its own
			// exception type.
			throw new KeyczarException(e);
		}
	}
}
