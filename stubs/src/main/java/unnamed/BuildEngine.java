package unnamed;

import com.zerog.ia.designer.build.BuildConfiguration;
import com.zerog.ia.designer.build.BuildTarget;

import java.io.File;

/**
 * Stand-in for the installer designer's build engine, its part in building Mac OS X installers
 * and no more: it loads the project file, makes the target, configuration and back end, creates
 * the platform builder and calls createMacInstaller, or createAuthenticatorInstaller when the
 * project asks for authentication, then prints where the installers went.
 *
 * Usage: BuildEngine PROJECT.properties OUTPUT_DIR
 */
public class BuildEngine {
	public static void main(String[] args) throws Exception {
		ProjectFile project = new ProjectFile(new File(args[0]));
		BuildTarget target = new BuildTarget(project);
		BuildBackEnd backEnd = new BuildBackEnd(project);
		String locale = (String) new RelatedProjectSettings(project).getLocalesToBuild().firstElement();
		PlatformInstallerBuilder builder = (PlatformInstallerBuilder) Class.forName("unnamed.MacOSXInstallerBuilder")
				.getConstructor(BuildTarget.class, String.class, BuildBackEnd.class, BuildFile.class, BuildConfiguration.class)
				.newInstance(target, locale, backEnd, new BuildFile(new File(args[1]).getAbsoluteFile()), new BuildConfiguration(project, target));
		if (backEnd.getBuildSettings().getWantAuthenticationMacOSX()) {
			builder.createAuthenticatorInstaller();
		} else {
			builder.createMacInstaller();
		}
		File[] outputs = {builder.getWebInstallerFile(), builder.getWebInstallerWithVmFile(), builder.getCdAppBundle()};
		for (File output : outputs) {
			if (output.exists()) {
				System.out.println("Built " + output);
			}
		}
	}
}
