/*
 * Subclasses FileProvider unchanged, so it serves files exactly as FileProvider does.
 */
package com.soltador.update;

import android.support.v4.content.FileProvider;

public class UpdateApkFileProvider extends FileProvider {
}
