/*
 * Serializable holder for one audio clip: an id, the raw audio bytes and descriptive strings.
 * Content type and file name keep their fixed defaults because they have no setters, so only the
 * id, voice type and data can change.
 */
package com.elvetia.lib.audio;

import java.io.Serializable;

public class AudioPayload implements Serializable {
    private static final long serialVersionUID = 1L;
	private String fileId;
    private String contentType = "content";
    private String voiceType = "voice";
    private String fileName = "voice.wav";
    private byte[] data;
    
    public String getContentType() {
        return this.contentType;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getVoiceType() {
        return voiceType;
    }

    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
    
}
