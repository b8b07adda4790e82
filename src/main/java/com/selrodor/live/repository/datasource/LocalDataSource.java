/*
 * Reads and writes the CUE data JSON in the local file CUEDataV2.json. When debug is set and an
 * asset name is configured, a bundled asset of that name takes precedence over the file on load.
 * Writes always go to the file.
 */
package com.selrodor.live.repository.datasource;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.selrodor.live.InitState;
import com.selrodor.live.utils.IoUtils;

import java.io.IOException;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class LocalDataSource {
    private final String assetName;
    private final Context context;
    private boolean debug;
    private final String fileName;

    public LocalDataSource(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.fileName = "CUEDataV2.json";
        this.assetName = InitState.debugAssetName;
    }

    public final String loadData() {
        String assetData = readBundledAsset();
        // The file is read only when no bundled asset was found.
        return assetData == null ? IoUtils.readFileAsString(this.context, this.fileName) : assetData;
    }

    public final boolean writeData(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Returns whatever writeStringToFile reports, so the caller learns whether the write
        // succeeded.
        return IoUtils.writeStringToFile(this.context, data, this.fileName);
    }

    private final String readBundledAsset() {
        if (this.debug && !TextUtils.isEmpty(this.assetName)) {
            try {
                AssetManager assets = this.context.getResources().getAssets();
                Intrinsics.checkNotNullExpressionValue(assets, "context.getResources().getAssets()");
                String[] list = assets.list("");
                // Only the root asset folder is listed, and the configured name must match an
                // entry exactly. A null listing counts as not found.
                if (list != null ? Arrays.asList(Arrays.copyOf(list, list.length)).contains(this.assetName) : false) {
                    return IoUtils.readAssetAsString(this.context, this.assetName);
                }
            } catch (IOException unused) {
            }
        }
        return null;
    }
}
