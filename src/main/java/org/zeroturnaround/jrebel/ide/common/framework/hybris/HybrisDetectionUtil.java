package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class HybrisDetectionUtil {

	/**
	 * Abstraction of java.io.File to ease testing.
	 */
	public interface IoWrapper<T> {

		/**
		 * Reads a file and converts it to String.
		 *
		 * @param file a file
		 * @return a String content of a file
		 */
		String fileToString(T file) throws IOException;

		/**
		 * @see java.io.File#getName()
		 */
		String getName(T file);

		/**
		 * @see java.io.File#getAbsolutePath()
		 */
		String getAbsolutePath(T file);

		/**
		 * @see java.io.File#isDirectory()
		 */
		boolean isDirectory(T file);

		/**
		 * @see java.io.File#isFile()
		 */
		boolean isFile(T file);

		/**
		 * @see java.io.File#getParentFile()
		 */
		T getParent(T file);

		/**
		 * @see java.io.File#File(java.io.File, java.lang.String)
		 */
		T resolve(T file, String subPath);

		/**
		 * @see org.apache.commons.io.FileUtils#listFiles(java.io.File,
		 *      org.apache.commons.io.filefilter.IOFileFilter,
		 *      org.apache.commons.io.filefilter.IOFileFilter)
		 */
		Collection<T> listFiles(T root, FileFilter<T> fileFilter, FileFilter<T> dirFilter);

		interface FileFilter<T> {

			boolean accept(T file);
		}
	}

	public static class IoFile implements IoWrapper<File> {

		@Override
		public String fileToString(File file) throws IOException {
			return FileUtils.readFileToString(file, Charset.defaultCharset());
		}

		@Override
		public String getName(File file) {
			return file.getName();
		}

		@Override
		public String getAbsolutePath(File file) {
			return file.getAbsolutePath();
		}

		@Override
		public boolean isDirectory(File file) {
			return file.isDirectory();
		}

		@Override
		public boolean isFile(File file) {
			return file.isFile();
		}

		@Override
		public File getParent(File file) {
			return file.getParentFile();
		}

		@Override
		public File resolve(File file, String subPath) {
			return new File(file, subPath);
		}

		@Override
		public Collection<File> listFiles(final File root, final FileFilter<File> fileFilter, final FileFilter<File> dirFilter) {
			return FileUtils.listFiles(root, new AbstractFileFilter() {

				@Override
				public boolean accept(File file) {
					return fileFilter.accept(file);
				}
			}, new AbstractFileFilter() {

				@Override
				public boolean accept(File file) {
					return dirFilter.accept(file);
				}
			});
		}
	}

	public static final IoWrapper<File> IO_FILE = new IoFile();

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(HybrisDetectionUtil.class);
	private static final String COMPILING_XML_RELATIVE_PATH = "resources/ant/compiling.xml";

	/**
	 * Finds rebel.xml exclusion from Hybris project build files.
	 *
	 * @param moduleRootDir The root directory of the module to scan.
	 * @return true if exclusion was found
	 */
	public static <FILE> boolean isHybrisModuleWithRebelXmlExcluded(@NotNull IoWrapper<FILE> io, @NotNull FILE moduleRootDir, @NotNull ProgressMonitor monitor) {
		try {
			monitor.subTask("JRebel: scanning for Hybris projects in " + moduleRootDir);

			FILE hybrisPlatformModule = findHybrisPlatformDirectory(io, moduleRootDir, monitor);
			if (hybrisPlatformModule == null) {
				return false;
			}

			FILE compilingXml = findHybrisCompilingXml(io, hybrisPlatformModule, monitor);
			if (compilingXml == null) {
				return false;
			}

			String xmlFileContent = io.fileToString(compilingXml);

			if (!xmlContainsJarEntryWithRebelXmlExcluded(xmlFileContent, monitor)) {
				return false;
			}

			log.info("Found hybris compiling.xml file with a rebel.xml exclusion entry: {}", io.getAbsolutePath(compilingXml));
			return true;
		} catch (Exception exception) {
			log.error("Unable to find rebel.xml exclusion from Hybris build files under directory '{}' due to exception.", io.getAbsolutePath(moduleRootDir), exception);
		}

		return false;
	}

	/**
	 * Goes deep to find the Hybris platform directory needed to determine correct path for Hybris compiling.xml file.
	 *
	 * @param projectRootDir Where to search
	 * @return <code>null</code> if not found
	 */
	@Nullable
	public static <FILE> FILE findHybrisPlatformDirectory(@NotNull IoWrapper<FILE> io, @NotNull FILE projectRootDir, @NotNull ProgressMonitor monitor) {
		if (monitor.isCancelled()) {
			return null;
		}

		log.info("Looking for Hybris platform directory from {}", io.getAbsolutePath(projectRootDir));

		if (!io.isDirectory(projectRootDir)) {
			log.trace("Unable to find Hybris platform directory since the root is not a directory or doesn't exist: {}", io.getAbsolutePath(projectRootDir));
			return null;
		}

		// The scanner looks for 'hybrisserver.sh' inside a direct 'platform' directory. Only directories named
		// 'bin', 'platform' or starting with 'hybris' are descended into, so unrelated directories are skipped.

		// Scan for the file with its full path containing 'bin/platform/hybrisserver.sh'
		Collection<FILE> hybrisDirs = io.listFiles(projectRootDir, file -> {
			if (monitor.isCancelled()) {
				return false;
			}
			FILE parent = io.getParent(file);
			// confirm that this is the platform dir
			return parent != null && io.getName(parent).equals("platform") && io.getName(file).equals("hybrisserver.sh");
		}, dir -> {
			if (monitor.isCancelled()) {
				return false;
			}
			if (!io.isDirectory(dir)) {
				return false;
			}

			// speedup, match by dir and path names.
			String normalizedPath = FilenameUtils.normalizeNoEndSeparator(io.getAbsolutePath(dir));
			if (normalizedPath == null) {
				return false;
			}

			// Platform folder is inside the directories between bin and hybrisserver.sh
			// orders of appearance: bin -> (opt. platform) -> hybris* (optional 1 or 2+ directories) -> hybrisserver.sh
			String dirName = FilenameUtils.getName(normalizedPath).toLowerCase(Locale.ENGLISH);

			return dirName.equals("bin") || dirName.equals("platform") || dirName.startsWith("hybris");
		});

		if (hybrisDirs.isEmpty()) {
			log.trace("Unable to find file with path 'bin/platform/hybrisserver.sh' from {}", io.getAbsolutePath(projectRootDir));
			return null;
		}

		// If several hybrisserver.sh files match, whichever the listing yields first wins; the
		// order is not defined.
		FILE hybrisServerScriptFile = hybrisDirs.iterator().next();
		FILE hybrisPlatformDir = io.getParent(hybrisServerScriptFile);
		log.info("Found Hybris platform directory: {}", io.getAbsolutePath(hybrisPlatformDir));
		return hybrisPlatformDir;
	}

	/**
	 * Attempts to resolve Hybris build file which exclude rebel.xml file so jar can be used.
	 *
	 * @param platformDir Absolute path to the platform directory
	 * @return file or <code>null</code> if not found
	 */
	@Nullable
	private static <FILE> FILE findHybrisCompilingXml(@NotNull IoWrapper<FILE> io, @NotNull FILE platformDir, @NotNull ProgressMonitor monitor) {
		if (monitor.isCancelled()) {
			return null;
		}

		if (io.isDirectory(platformDir)) {
			// The relative path is resolved from the platform directory, e.g.
			// platform/resources/ant/compiling.xml.
			FILE compilingXmlFile = io.resolve(platformDir, COMPILING_XML_RELATIVE_PATH);
			if (io.isFile(compilingXmlFile)) {
				log.info("Found Hybris compiling.xml file: {}", io.getAbsolutePath(compilingXmlFile));
				return compilingXmlFile;
			}
		}

		log.trace("Unable to find '{}' file from Hybris platform directory {}", COMPILING_XML_RELATIVE_PATH, io.getAbsolutePath(platformDir));
		return null;
	}

	/**
	 * Checks that XML contains entry with 'jar' tag which exclude rebel.xml file
	 *
	 * @param xmlFileContent XML as string
	 * @return true if at least one 'jar' entry exists and excludes rebel.xml
	 * @throws Exception when the file can't be parsed
	 */
	private static boolean xmlContainsJarEntryWithRebelXmlExcluded(@NotNull String xmlFileContent, @NotNull ProgressMonitor monitor) throws Exception {
		// Parsing happens before the loop, so malformed XML throws and the caller reports false.
		for (Node jarEntry : getAllJarEntries(xmlFileContent)) {
			if (monitor.isCancelled()) {
				return false;
			}
			// Attribute is not required.
			Node excludes = jarEntry.getAttributes().getNamedItem("excludes");
			// A plain substring test: any excludes value that contains "rebel.xml", such as a
			// pattern list, counts as a match.
			if (excludes != null && excludes.getNodeValue().contains("rebel.xml")) {
				// Excludes found
				return true;
			}
		}

		return false;
	}

	@NotNull
	private static List<Node> getAllJarEntries(@NotNull String xmlFileContent) throws ParserConfigurationException, SAXException, IOException {
		// Turning these features off keeps parsing local: entity or DTD references in the build
		// file cause no file or network reads.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		InputSource src = new InputSource();
		src.setCharacterStream(new StringReader(xmlFileContent));

		Document doc = builder.parse(src);

		// Matches every element named jar at any depth, in document order.
		NodeList parsedList = doc.getElementsByTagName("jar");

		List<Node> nodeList = new ArrayList<Node>(parsedList.getLength());
		for (int i = 0; i < parsedList.getLength(); i++) {
			nodeList.add(parsedList.item(i));
		}

		return nodeList;
	}
}
