package unnamed;

import java.io.File;

import org.apache.asyncweb.common.HttpRequest;

/**
 * Serves a file that filetransfer.upload stored: ?g=group&fn=name.
 */
public final class FileTransferDownloadHandler extends HttpFileServiceHandler {
	public FileTransferDownloadHandler(String directory) {
		super("/", directory);
	}

	@Override
	protected final File findFile(HttpRequest request) {
		String groupName = request.getParameter("g");
		String fileName = request.getParameter("fn");
		if (groupName == null || fileName == null || ChatGroup.findGroup(groupName.trim()) == null) {
			return null;
		}
		return new File(new File(directory, groupName.trim()), new File(fileName).getName());
	}
}
