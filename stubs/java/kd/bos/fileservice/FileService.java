// Stand-in for the host's file service: uploads a file and gives its stored path.
package kd.bos.fileservice;

public interface FileService {
    String upload(FileItem item);
}
