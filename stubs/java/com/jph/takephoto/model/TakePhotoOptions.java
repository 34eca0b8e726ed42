// Stand-in for TakePhoto's TakePhotoOptions: whether to pick from the gallery app (ACTION_PICK)
// rather than any content provider (ACTION_GET_CONTENT).
package com.jph.takephoto.model;

public class TakePhotoOptions {
    private boolean withOwnGallery;

    public boolean isWithOwnGallery() {
        return withOwnGallery;
    }

    public static class Builder {
        private final TakePhotoOptions options = new TakePhotoOptions();

        public Builder setWithOwnGallery(boolean withOwnGallery) {
            options.withOwnGallery = withOwnGallery;
            return this;
        }

        public TakePhotoOptions create() {
            return options;
        }
    }
}
