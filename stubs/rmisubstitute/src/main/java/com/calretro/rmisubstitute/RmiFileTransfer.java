// Stand-in for the PACS device link's file transfer (com.calretro.rmisubstitute): one device, so the file is copied locally.
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.param.FileResource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class RmiFileTransfer
{
	public static void fetchResource(FileResource resource, boolean b, File targetDir) throws IOException
	{
		Files.copy(resource.getAbsolute().toPath(), new File(targetDir, resource.getFileName()).toPath(),
			StandardCopyOption.REPLACE_EXISTING);
	}
}
