package com.dorsalor.remote.ui

import android.content.Context
import com.dorsalor.remote.core.Engine
import java.io.File

/** Gives the engine the folder received files go to; res/xml/file_paths.xml lets openFile serve it. */
internal fun prepareEngine(ctx: Context, engine: Engine) {
    engine.setDownloadDir(File(ctx.filesDir, "downloads").apply { mkdirs() }.absolutePath)
}
