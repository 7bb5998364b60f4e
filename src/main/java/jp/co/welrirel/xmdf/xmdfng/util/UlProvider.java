/*
 * Serves one kind of request: opening an asset file for a content URI whose second path segment is
 * a numeric id, backed by the descriptor that XorFileDescriptor.openZero returns for that id.
 * Every other provider operation returns a fixed neutral value or defers to the base class.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * URI で指定された ul ID に対応するファイルディスクリプタを提供するコンテンツプロバイダ。
 */
public class UlProvider extends ContentProvider {
    public UlProvider() {
    }

    /**
     * URI の ul ID に対応するファイルディスクリプタを返却する。
     * <p>
     * URI の形式が不正な場合は FileNotFoundException をスローする。
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcel = null;

        // Both tests must pass: exactly two path segments, and a full URI string beginning with
        // the contract's CONTENT_URI followed by a slash.
        if(uri.getPathSegments().size() != 2
                ||  !uri.toString().startsWith( XorFileDescriptor.Contract.CONTENT_URI + "/" ) ){
            throw new FileNotFoundException();
        }

        // The segment is parsed as a long and narrowed to int. A non-numeric segment therefore
        // throws NumberFormatException rather than FileNotFoundException, and a value outside int
        // range keeps only its low 32 bits.
        final int ulid = Long.valueOf(uri.getPathSegments().get(1)).intValue();

        parcel = XorFileDescriptor.openZero(ulid);

        // Offset 0 with UNKNOWN_LENGTH exposes the descriptor from its start with no fixed length;
        // the mode argument is never read.
        return new AssetFileDescriptor( parcel, 0, AssetFileDescriptor.UNKNOWN_LENGTH );
    }

    /**
     * 現在の実装では未対応。
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFile( uri, mode);
    }

    /**
     * 未対応処理。
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * 未対応処理。
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * 未対応処理。
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * 未対応処理。
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * 未対応処理。
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * 未対応処理。
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
