// Build step for the Android parts that Maven doesn't know: puts each AAR's classes on the class
// paths, then builds the app's resources with aapt over the app's and the AARs' res folders, and
// tells Robolectric where they are.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def resDirs = [new File(base, 'src/main/res')]
def packages = []

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = z.getInputStream(e).bytes
        }
    }
}

project.artifacts.findAll { it.file?.name?.endsWith('.aar') }.each { a ->
    def dir = new File(target, "aars/${a.groupId}.${a.artifactId}")
    def jar = new File(dir, 'all-classes.jar')
    if (!jar.exists()) {
        unzip(a.file, dir)
        // classes.jar and any libs/*.jar become one jar, the artifact's file.
        def seen = [] as Set
        new ZipOutputStream(new FileOutputStream(jar)).withCloseable { out ->
            ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])).findAll { it.exists() }.each { part ->
                new ZipFile(part).withCloseable { z ->
                    z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                        out.putNextEntry(new ZipEntry(e.name))
                        out << z.getInputStream(e)
                        out.closeEntry()
                    }
                }
            }
        }
        // aapt 1 reads framework API 29: it can't take res folders for API 30 and up, the short
        // <id> form, or android:lStar.
        def res = new File(dir, 'res')
        if (res.exists()) {
            res.eachDir { d -> if ((d.name =~ /-v(\d+)/).find { it[1].toInteger() >= 30 }) d.deleteDir() }
            res.eachFileRecurse { f ->
                if (f.name.endsWith('.xml')) {
                    f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                }
            }
        }
    }
    a.file = jar
    a.artifactHandler = handler
    if (new File(dir, 'res').exists()) {
        resDirs << new File(dir, 'res')
        packages << ((new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1])
    }
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "$base/src/main/AndroidManifest.xml", '-A', "$base/src/main/assets",
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-F', apk.path, '-J', gen.path, '--extra-packages', packages.unique().join(':')]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
proc.consumeProcessOutput(System.out, System.err)
if (proc.waitFor() != 0) throw new RuntimeException('aapt failed')
// The committed R.java is the app's R class.
new File(gen, 'com/pelnolio/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=${apk.path}
android_custom_package=com.pelnolio
"""
