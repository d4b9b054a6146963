// Runs inside Maven (gmavenplus execute, phase initialize; that mojo needs test-scope resolution, so
// project.artifacts already holds the whole resolved tree, AARs included).
//  1. unpacks every AAR to target/aars/<group>/<artifact>-<version>/ and swaps the Artifact's file for
//     its classes.jar (plus an artifact for each libs/*.jar), with an artifact handler that says
//     "addedToClasspath": from then on ${project.compileClasspathElements}/testClasspathElements
//     (kotlinc, kapt, javac, surefire) carry the AAR classes.
//  2. runs aapt over src/main/AndroidManifest.xml (+ library manifests merged in) and
//     src/main/res + every AAR's res/ into target/robolectric/resources.ap_,
//  3. writes R.java for each library package (fields from the AAR's R.txt, values from the final table)
//     into target/generated-sources/aapt (added as a compile source root),
//  4. checks that the final ids of the app package equal the hand-written R.java,
//  5. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.DefaultArtifact

def t0 = System.currentTimeMillis()
File base = project.basedir
File build = new File(project.build.directory)
File aarRoot = new File(build, 'aars')
String appPkg = project.properties['android.package']
File frameworkApk = new File(project.properties['framework.res.apk'])

def onClasspath = new DefaultArtifactHandler('aar')
onClasspath.addedToClasspath = true
onClasspath.extension = 'aar'
onClasspath.language = 'java'
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def aapt1Compat = { String xml ->
    xml.replaceAll(/<attr name="android:lStar"\s*\/>/, '')
       .replaceAll(/\s+android:lStar="[^"]*"/, '')
       .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
}

// ---- 1. AARs -> class path ----
// build/aar-maven-extension already resolved every AAR (type aar, or type jar with an aar pom) to
// ~/.m2/aar-unpacked/<g>/<a>-<v>/classes.jar; here: make sure type-aar artifacts count as class path,
// add libs/*.jar, and collect res/R.txt/manifest of each AAR (deduplicated: core is referenced as jar and aar).
def libs = []
def seenDirs = [] as Set
// An AAR referenced both as jar and as aar is two artifacts to Maven, each mediated on its own (nearest wins), so
// the two may differ in version (e.g. annotation-experimental 1.1.0-rc01 + 1.4.1): keep only the highest per g:a.
def newArtifacts = new LinkedHashSet(project.artifacts)
project.artifacts.groupBy { "${it.groupId}:${it.artifactId}:${it.classifier ?: ''}" }.each { ga, list ->
    def versions = list*.version.unique()
    if (versions.size() > 1) {
        def best = versions.max { new org.apache.maven.artifact.versioning.ComparableVersion(it) }
        list.findAll { it.version != best }.each { newArtifacts.remove(it) }
        log.info("aar: ${ga} resolved as ${versions.join(' + ')}: kept ${best}")
    }
}
new ArrayList(newArtifacts).each { a ->
    File f = a.file
    if (f == null) return
    File dir = f.parentFile
    boolean isAar = f.name == 'classes.jar' && new File(dir, '.unpacked').exists()
    if (a.type == 'aar' && !isAar) throw new RuntimeException("${a} is type aar but its file is ${f}: is build/aar-maven-extension installed and declared?")
    if (!isAar) return
    if (a.type == 'aar') a.artifactHandler = onClasspath
    if (!seenDirs.add(dir.path)) return
    File libsDir = new File(dir, 'libs')
    if (libsDir.isDirectory()) {
        libsDir.eachFileMatch(~/.*\.jar/) { j ->
            def ea = new DefaultArtifact(a.groupId, "${a.artifactId}__${j.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
            ea.file = j
            newArtifacts << ea
        }
    }
    File res = new File(dir, 'res')
    if (res.isDirectory()) {
        // aapt (1) cannot read some things AARs (built by aapt2) hold; such res dirs are copied to target/aars/ rewritten:
        //  - android:lStar (API 31) is unknown to the API 29 framework-res: the framework attr is dropped
        //    (styleables keep the compat app attr `lStar`; see the _android_ fallback in step 3)
        //  - <id name="x"/> is aapt2 shorthand: written as <item type="id" name="x"/>
        boolean needsPatch = false
        res.eachFileRecurse(groovy.io.FileType.FILES) { x -> if (!needsPatch && x.name.endsWith('.xml') && aapt1Compat(x.getText('UTF-8')) != x.getText('UTF-8')) needsPatch = true }
        if (needsPatch) {
            File patched = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}/res")
            patched.deleteDir()
            res.eachFileRecurse(groovy.io.FileType.FILES) { x ->
                File out = new File(patched, res.toPath().relativize(x.toPath()).toString())
                out.parentFile.mkdirs()
                if (x.name.endsWith('.xml')) out.setText(aapt1Compat(x.getText('UTF-8')), 'UTF-8') else out.bytes = x.bytes
            }
            res = patched
        }
    }
    File man = new File(dir, 'AndroidManifest.xml')
    String pkg = man.exists() ? new groovy.xml.XmlSlurper().parse(man).@package.text() : null
    libs << [artifact: a, dir: dir, res: res, pkg: pkg, scope: a.scope]
}
project.artifacts = newArtifacts
log.info("aar: ${libs.size()} AARs on the class path (${System.currentTimeMillis() - t0} ms)")

// ---- 2. manifest merge (simple) + aapt ----
File outDir = new File(build, 'robolectric')
File aaptDir = new File(build, 'aapt')
File rGen = new File(build, 'generated-sources/aapt')
[outDir, aaptDir].each { it.mkdirs() }
rGen.deleteDir(); rGen.mkdirs()
File appManifest = new File(base, 'src/main/AndroidManifest.xml')
File merged = new File(outDir, 'AndroidManifest.xml')

// Merge <uses-permission> and <application> components of the library manifests into the app manifest
// (dedup by android:name; meta-data of same-named providers are merged, tools:node="remove" honoured).
def ANDROID = 'http://schemas.android.com/apk/res/android'
def TOOLS = 'http://schemas.android.com/tools'
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def appDoc = dbf.newDocumentBuilder().parse(appManifest)
def appRoot = appDoc.documentElement
def appApp = appRoot.getElementsByTagName('application').item(0)
def nameOf = { el -> el.getAttributeNS(ANDROID, 'name') }
def children = { el, tag -> (0..<el.childNodes.length).collect { el.childNodes.item(it) }.findAll { it.nodeType == 1 && (tag == null || it.tagName == tag) } }
def existing = [:]
children(appApp, null).each { existing[it.tagName + ':' + nameOf(it)] = it }
def perms = children(appRoot, 'uses-permission').collect { nameOf(it) } as Set
libs.each { lib ->
    File man = new File(lib.dir, 'AndroidManifest.xml')
    if (!man.exists()) return
    def doc = dbf.newDocumentBuilder().parse(man)
    children(doc.documentElement, 'uses-permission').each { p ->
        if (perms.add(nameOf(p))) appRoot.insertBefore(appDoc.importNode(p, true), appApp)
    }
    def libApp = children(doc.documentElement, 'application')
    if (!libApp) return
    children(libApp[0], null).each { c ->
        if (c.getAttributeNS(TOOLS, 'node') == 'remove') return
        String key = c.tagName + ':' + nameOf(c)
        def have = existing[key]
        if (have == null) {
            def imp = appDoc.importNode(c, true)
            appApp.appendChild(imp)
            existing[key] = imp
        } else {
            def haveMeta = children(have, 'meta-data').collect { nameOf(it) } as Set
            children(c, 'meta-data').each { m ->
                if (m.getAttributeNS(TOOLS, 'node') == 'remove') {
                    children(have, 'meta-data').findAll { nameOf(it) == nameOf(m) }.each { have.removeChild(it) }
                } else if (haveMeta.add(nameOf(m))) {
                    have.appendChild(appDoc.importNode(m, true))
                }
            }
        }
    }
}
def tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, 'yes')
def sw = new StringWriter()
tf.transform(new javax.xml.transform.dom.DOMSource(appDoc), new javax.xml.transform.stream.StreamResult(sw))
// manifest placeholders: ${applicationId}, and ${X} from the pom property manifestPlaceholders.X
// (AppAuth's RedirectUriReceiverActivity needs ${appAuthRedirectScheme})
String mergedText = sw.toString().replace('${applicationId}', appPkg).replaceAll(/\$\{(\w+)\}/) { all, name ->
    def v = project.properties["manifestPlaceholders.${name}".toString()]
    if (v == null) { log.warn("aar: manifest placeholder \${${name}} has no value (pom property manifestPlaceholders.${name})"); return all }
    return v
}
merged.setText(mergedText, 'UTF-8')

File apk = new File(outDir, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
           '--min-sdk-version', '24', '--target-sdk-version', '35',
           '-M', merged.path, '-I', frameworkApk.path, '-F', apk.path,
           '-J', aaptDir.path, '--output-text-symbols', aaptDir.path]
File appRes = new File(base, 'src/main/res')
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libs.each { lib -> File r = lib.res; if (r.isDirectory() && r.list().length > 0) cmd += ['-S', r.path] }
File assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
def t1 = System.currentTimeMillis()
def proc = cmd.execute()
def errBuf = new StringBuffer(), outBuf = new StringBuffer()
proc.consumeProcessOutput(outBuf, errBuf)
int rc = proc.waitFor()
new File(aaptDir, 'aapt.log').text = cmd.join(' ') + '\n' + outBuf + errBuf
if (rc != 0) {
    log.error(errBuf.toString())
    throw new RuntimeException("aapt failed (${rc}); see ${aaptDir}/aapt.log")
}
log.info("aapt: ${apk} (${apk.length()} bytes, ${System.currentTimeMillis() - t1} ms)")

// ---- 3. R classes ----
// final table: R.txt lines "int type name 0x7f..." or "int[] styleable Name { 0x..., ... }"
def finalIds = [:]
new File(aaptDir, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) finalIds["${m[0][2]} ${m[0][3]}".toString()] = [m[0][1], m[0][4]]
}
def writeR = { String pkg, List entries ->
    def byType = new TreeMap()
    entries.each { e -> byType.computeIfAbsent(e.type) { [] } << e }
    def sb = new StringBuilder("/* generated by build/aar.groovy from aapt output */\npackage ${pkg};\n\npublic final class R {\n  private R() {}\n")
    byType.each { type, list ->
        sb << "  public static final class ${type} {\n    private ${type}() {}\n"
        list.each { e ->
            String v = e.value.startsWith('{') ? "new int[] ${e.value}" : e.value
            sb << "    public static ${e.kind.replace('[]', '[]')} ${e.name} = ${v};\n"
        }
        sb << "  }\n"
    }
    sb << "}\n"
    File f = new File(rGen, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.setText(sb.toString(), 'UTF-8')
}
int missing = 0
def donePkgs = [appPkg] as Set
libs.each { lib ->
    File rtxt = new File(lib.dir, 'R.txt')
    if (lib.pkg == null || !donePkgs.add(lib.pkg)) return
    def entries = []
    if (rtxt.exists()) rtxt.eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (!m) return
        String kind = m[0][1], type = m[0][2], name = m[0][3], libVal = m[0][4]
        def fin = finalIds["${type} ${name}".toString()]
        if (fin == null && type == 'styleable' && name.contains('_android_')) {
            fin = finalIds["styleable ${name.replace('_android_', '_')}".toString()]   // e.g. ColorStateListItem_android_lStar
        }
        if (fin == null) { missing++; log.warn("aar: ${lib.pkg}: ${type}/${name} not in the final table; keeping ${libVal}"); fin = [kind, libVal] }
        entries << [kind: kind, type: type, name: name, value: fin[1]]
    }
    writeR(lib.pkg, entries)
}
project.addCompileSourceRoot(rGen.path)
log.info("aar: R classes for ${donePkgs.size() - 1} library packages in ${rGen} (${missing} ids kept from the library R.txt)")

// ---- 4. app ids must equal the hand-written R.java ----
File handR = new File(project.build.sourceDirectory, "${appPkg.replace('.', '/')}/R.java")
if (handR.exists()) {
    String type = null
    def bad = []
    handR.eachLine { line ->
        def c = line =~ /class (\w+) \{/
        if (c) type = c[0][1]
        def f = line =~ /public static int (\w+) = (-?\d+);/
        if (f) {
            def fin = finalIds["${type} ${f[0][1]}".toString()]
            // a name that src/main/res does not define is one that no code uses
            if (fin != null && Long.decode(fin[1]) != Long.parseLong(f[0][2])) bad << "${type}/${f[0][1]}: R.java ${f[0][2]} vs apk ${fin[1]}"
        }
    }
    if (bad) throw new RuntimeException("resource ids differ from ${handR}:\n  " + bad.take(30).join('\n  ') + (bad.size() > 30 ? "\n  ... ${bad.size()} in all" : ''))
    log.info("aar: the ids of ${handR.name} that src/main/res defines match the resource apk")
}

// ---- 5. Robolectric config ----
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_resource_apk'] = apk.path
props['android_merged_manifest'] = merged.path
props['android_custom_package'] = appPkg
if (assets.isDirectory()) props['android_merged_assets'] = assets.path
cfg.withWriter { props.store(it, 'generated by build/aar.groovy') }
log.info("aar: done in ${System.currentTimeMillis() - t0} ms")
