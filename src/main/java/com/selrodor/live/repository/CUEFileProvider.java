/*
 * FileProvider subclass that @Keep protects from removal or renaming during code shrinking.
 */
package com.selrodor.live.repository;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

@Keep
public class CUEFileProvider extends FileProvider {
}
