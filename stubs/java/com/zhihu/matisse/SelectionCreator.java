package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

// Part of the Matisse stand-in (com.zhihu.matisse, not served by any registry): collects the
// picker options; forResult hands them to MatisseActivity and starts it. selectMode, ifAllFirst
// and showSingleMediaType are kept as given; the stand-in's single list has no use for them.
public final class SelectionCreator {
    private final Matisse mMatisse;
    public final Set<MimeType> mimeTypes;
    public final boolean mediaTypeExclusive;
    public int maxSelectable = 1;
    public boolean showSingleMediaType;
    public boolean picDetail;
    public boolean countable;
    public boolean showBottom = true;
    public int selectMode;
    public boolean ifAllFirst;
    public int spanCount = 4;
    public GlideEngine imageEngine;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        mMatisse = matisse;
        this.mimeTypes = mimeTypes;
        this.mediaTypeExclusive = mediaTypeExclusive;
    }

    public SelectionCreator maxSelectable(int max) {
        maxSelectable = Math.max(1, max);
        return this;
    }

    public SelectionCreator showSingleMediaType(boolean single) {
        showSingleMediaType = single;
        return this;
    }

    /** Long-pressing an item shows it large. */
    public SelectionCreator picDetail(boolean detail) {
        picDetail = detail;
        return this;
    }

    /** Chosen items show their order number instead of a tick. */
    public SelectionCreator countable(boolean countable) {
        this.countable = countable;
        return this;
    }

    /** The confirm bar; without it a single pick returns at the first tap. */
    public SelectionCreator showBottom(boolean show) {
        showBottom = show;
        return this;
    }

    public SelectionCreator selectMode(int mode) {
        selectMode = mode;
        return this;
    }

    public SelectionCreator ifAllFirst(boolean allFirst) {
        ifAllFirst = allFirst;
        return this;
    }

    public SelectionCreator spanCount(int count) {
        spanCount = Math.max(1, count);
        return this;
    }

    /** Loads thumbnails; without an engine the items show their file names only. */
    public SelectionCreator imageEngine(GlideEngine engine) {
        imageEngine = engine;
        return this;
    }

    public void forResult(int requestCode) {
        MatisseActivity.sSpec = this;
        Intent intent = new Intent(mMatisse.mActivity, MatisseActivity.class);
        if (mMatisse.mFragment != null) {
            mMatisse.mFragment.startActivityForResult(intent, requestCode);
        } else {
            mMatisse.mActivity.startActivityForResult(intent, requestCode);
        }
    }
}
