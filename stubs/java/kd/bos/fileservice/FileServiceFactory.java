// Stand-in for the host's file service factory: the attachment service keeps files under a
// temporary folder (kd.bos.stub.AttachmentFiles).
package kd.bos.fileservice;

import kd.bos.stub.AttachmentFiles;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return AttachmentFiles::store;
    }
}
