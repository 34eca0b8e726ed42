// Stand-in for TakePhoto's TakePhoto: starts the gallery or the camera (which returns its picture
// as the "data" bitmap), centre-crops it, compresses it as JPEG and writes the target uri's file.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhoto {
    private static final int PICK = 1001;
    private static final int CAPTURE = 1002;
    private final TakePhotoFragment fragment;
    private CompressConfig compressConfig = new CompressConfig.Builder().create();
    private TakePhotoOptions options = new TakePhotoOptions.Builder().create();
    private Uri outUri;
    private CropOptions crop;

    TakePhoto(TakePhotoFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * showCompressDialog is ignored, so no progress dialog appears while compressing, unlike the
     * library.
     */
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        compressConfig = config;
    }

    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.options = options;
    }

    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        crop = options;
        Intent intent;
        if (this.options.isWithOwnGallery()) {
            intent = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        fragment.startActivityForResult(intent, PICK);
    }

    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        crop = options;
        // No EXTRA_OUTPUT is passed, so by Android's camera contract the picture comes back only
        // as the small "data" thumbnail, and any larger crop output size is reached by scaling
        // that thumbnail up.
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK && requestCode != CAPTURE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            fragment.takeCancel();
            return;
        }
        File target = new File(outUri.getPath());
        Uri source = requestCode == PICK && data != null ? data.getData() : null;
        String original = source == null ? target.getPath() : "file".equals(source.getScheme()) ? source.getPath() : source.toString();
        try {
            Bitmap bitmap = requestCode == CAPTURE ? (data == null ? null : (Bitmap) data.getParcelableExtra("data"))
                    : source == null ? null : decode(source);
            if (bitmap == null) {
                fragment.takeFail(new TResult(new TImage(original, null)), "no image could be read");
                return;
            }
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                compress(cropAndScale(bitmap)).writeTo(out);
            }
            fragment.takeSuccess(new TResult(new TImage(original, target.getPath())));
        } catch (IOException e) {
            fragment.takeFail(new TResult(new TImage(original, null)), e.toString());
        }
    }

    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = fragment.getActivity().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        int want = Math.max(crop.getOutputX(), crop.getOutputY());
        o.inSampleSize = 1;
        while (want > 0 && Math.min(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= want) {
            o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        try (InputStream in = fragment.getActivity().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    private Bitmap cropAndScale(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int ax = crop.getAspectX();
        int ay = crop.getAspectY();
        if (ax > 0 && ay > 0) {
            if (w * ay > h * ax) {
                w = h * ax / ay;
            } else {
                h = w * ay / ax;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        int ow = crop.getOutputX() > 0 ? crop.getOutputX() : w;
        int oh = crop.getOutputY() > 0 ? crop.getOutputY() : h;
        int max = compressConfig.getMaxPixel();
        if (max > 0 && Math.max(ow, oh) > max) {
            float s = (float) max / Math.max(ow, oh);
            ow = Math.max(1, Math.round(ow * s));
            oh = Math.max(1, Math.round(oh * s));
        }
        return Bitmap.createScaledBitmap(cropped, ow, oh, true);
    }

    private ByteArrayOutputStream compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (compressConfig.getMaxSize() > 0 && out.size() > compressConfig.getMaxSize() && quality > 0);
        return out;
    }
}
