package app.v8.bridge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@w3.e_2(c = "com.pridavo.lormerex.v8.V8JavaClasses$loadJar$1", f = "V8JavaClasses.kt", l = {}, m = "invokeSuspend")
public final class JarLoadCoroutine extends w3.i_2 implements c4.p_2 {
    public final String jarPath;
    public final V8JavaClasses javaClasses;

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((JarLoadCoroutine) (Object) create(scope, (u3.d_2) completion)).invokeSuspend(s3.h_2.a);
    }

    public JarLoadCoroutine(V8JavaClasses javaClasses, String jarPath, u3.d_2<? super JarLoadCoroutine> completion) {
        super(2, (u3.d_2) completion);
        this.javaClasses = javaClasses;
        this.jarPath = jarPath;
    }

    @Override
    public final u3.d_2<s3.h_2> create(Object value, u3.d_2<?> completion) {
        return (u3.d_2<s3.h_2>) (u3.d_2) new JarLoadCoroutine(this.javaClasses, this.jarPath, (u3.d_2) completion);
    }

    @Override
    public final Object invokeSuspend(Object resultValue) {
        V8JavaClasses.checkFileExists(this.javaClasses, this.jarPath);
        // The cache directory must exist before the converter writes the temporary output into it.
        this.javaClasses.dexCacheDir.mkdirs();
        File jarFile = new File(this.jarPath);
        // A jar that yields the same key reuses the cached dex and skips conversion.
        String hash = f.k_2.A(f.k_2.J(jarFile));
        File dexFile = new File(this.javaClasses.dexCacheDir, "dex-" + hash + ".dex");
        if (!dexFile.exists()) {
            // Output goes to a temporary name and is renamed only after a zero result, so a partly
            // written file is never taken for a cached dex.
            File tmpDexFile = new File(this.javaClasses.dexCacheDir, "tmp-dex-" + hash + ".dex");
            n.a_2.a_3 input = new n.a_2.a_3();
            // Fixed arguments give one example run. --no-strict sets input.j false, --output sets
            // input.h to the temporary path, and the jar path becomes the only entry of input.r.
            String[] args = {"--no-strict", "--output=" + tmpDexFile.getPath(), this.jarPath};
            n.a_2.a_3.a_4 analyzer = new n.a_2.a_3.a_4(args);
            boolean outputIsDirectory = false;
            boolean outputIsDex = false;
            while (true) {
                // Takes the next "--" option, stopping at "--" or at the first plain argument.
                int position = analyzer.b;
                String[] options = analyzer.a;
                boolean hasNext;
                // analyzer.c is assigned inside the test, so it still holds the stopping argument
                // after the loop ends.
                if (position >= options.length || (analyzer.c = options[position]).equals("--") || !analyzer.c.startsWith("--")) {
                    hasNext = false;
                } else {
                    analyzer.b++;
                    hasNext = true;
                }
                if (!hasNext) {
                    break;
                }
                if (analyzer.a("--debug")) {
                    input.a = true;
                } else if (analyzer.a("--no-warning")) {
                    input.b = false;
                } else if (analyzer.a("--verbose")) {
                    input.c = true;
                } else if (analyzer.a("--verbose-dump")) {
                    input.d = true;
                } else if (analyzer.a("--no-files")) {
                    input.k = true;
                } else if (analyzer.a("--no-optimize")) {
                    input.s = false;
                } else if (analyzer.a("--no-strict")) {
                    input.j = false;
                } else if (analyzer.a("--core-library")) {
                    input.e = true;
                } else if (analyzer.a("--statistics")) {
                    input.v = true;
                } else if (analyzer.a("--optimize-list=")) {
                    if (input.u != null) {
                        System.err.println("--optimize-list and --no-optimize-list are incompatible.");
                        throw new m.b_2();
                    }
                    input.s = true;
                    input.t = analyzer.d;
                } else if (analyzer.a("--no-optimize-list=")) {
                    if (input.u != null) {
                        System.err.println("--optimize-list and --no-optimize-list are incompatible.");
                        throw new m.b_2();
                    }
                    input.s = true;
                    input.u = analyzer.d;
                } else if (analyzer.a("--keep-classes")) {
                    input.m_3 = true;
                } else if (analyzer.a("--output=")) {
                    input.h = analyzer.d;
                    // The output kind is decided when the option is read. It is an existing
                    // directory, a name accepted by d4.e_2.V, or a name ending in .dex or equal to
                    // "-". Anything else is rejected.
                    if (new File(input.h).isDirectory()) {
                        input.l = false;
                        outputIsDirectory = true;
                    } else if (d4.e_2.V(input.h)) {
                        input.l = true;
                    } else if (input.h.endsWith(".dex") || input.h.equals("-")) {
                        input.l = false;
                        outputIsDex = true;
                    } else {
                        System.err.println("unknown output extension: " + input.h);
                        throw new m.b_2();
                    }
                } else if (analyzer.a("--dump-to=")) {
                    input.i = analyzer.d;
                } else if (analyzer.a("--dump-width=")) {
                    input.g = Integer.parseInt(analyzer.d);
                } else if (analyzer.a("--dump-method=")) {
                    input.f = analyzer.d;
                    input.l = false;
                } else if (analyzer.a("--positions=")) {
                    // The value is interned so the == tests below match the string literals, which
                    // are interned too. none maps to 1, lines to 2 and important to 3.
                    String value = analyzer.d.intern();
                    if (value == "none") {
                        input.n = 1;
                    } else {
                        int positions;
                        if (value == "important") {
                            positions = 3;
                        } else {
                            if (value != "lines") {
                                System.err.println("unknown positions option: " + value);
                                throw new m.b_2();
                            }
                            positions = 2;
                        }
                        input.n = positions;
                    }
                } else if (analyzer.a("--no-locals")) {
                    input.o = false;
                } else if (analyzer.a("--num-threads=")) {
                    input.y = Integer.parseInt(analyzer.d);
                } else if (analyzer.a("--incremental")) {
                    input.p = true;
                } else if (analyzer.a("--force-jumbo")) {
                    input.q = true;
                } else if (analyzer.a("--multi-dex")) {
                    input.z = true;
                } else if (analyzer.a("--main-dex-list=")) {
                    input.A = analyzer.d;
                } else if (analyzer.a("--minimal-main-dex")) {
                    input.B = true;
                } else if (analyzer.a("--set-max-idx-number=")) {
                    input.D = Integer.parseInt(analyzer.d);
                } else if (analyzer.a("--input-list=")) {
                    File inputListFile = new File(analyzer.d);
                    try {
                        input.C = new ArrayList<>();
                        n.a_2.k(inputListFile.getAbsolutePath(), input.C);
                    } catch (IOException e) {
                        System.err.println("Unable to read input list file: " + inputListFile.getName());
                        throw new m.b_2();
                    }
                } else {
                    System.err.println("unknown option: " + analyzer.c);
                    throw new m.b_2();
                }
            }
            // Everything from analyzer.b on is an input file. For example, the 3 fixed arguments
            // with 2 options consumed leave b = 2, so cut = 1 and result holds only the jar path.
            String[] allArgs = analyzer.a;
            int length = allArgs.length;
            int i = analyzer.b;
            int cut = length - i;
            String[] result = new String[cut];
            if (cut > 0) {
                System.arraycopy(allArgs, i, result, 0, cut);
            }
            input.r = result;
            ArrayList arrayList = input.C;
            // Files named in --input-list come first, followed by the ones given directly.
            if (arrayList != null && !arrayList.isEmpty()) {
                input.C.addAll(Arrays.asList(input.r));
                input.r = (String[]) input.C.toArray(new String[input.C.size()]);
            }
            // No input files are allowed only with --no-files, and any input files given with
            // --no-files are ignored.
            if (input.r.length == 0) {
                if (!input.k) {
                    System.err.println("no input files specified");
                    throw new m.b_2();
                }
            } else if (input.k) {
                System.out.println("ignoring input files");
            }
            if (input.i == null && input.f != null) {
                input.i = "-";
            }
            String str = input.A;
            // Option combinations are checked only after all options are read, so their order on
            // the command line does not matter.
            if (str != null && !input.z) {
                System.err.println("--main-dex-list is only supported in combination with --multi-dex");
                throw new m.b_2();
            }
            if (input.B && (str == null || !input.z)) {
                System.err.println("--minimal-main-dex is only supported in combination with --multi-dex and --main-dex-list");
                throw new m.b_2();
            }
            if (input.z && input.p) {
                System.err.println("--incremental is not supported with --multi-dex");
                throw new m.b_2();
            }
            if (input.z && outputIsDex) {
                System.err.println("Unsupported output \"" + input.h + "\". --multi-dex supports only archive or directory output");
                throw new m.b_2();
            }
            // A directory output without multi-dex gets a classes.dex file inside it.
            if (outputIsDirectory && !input.z) {
                input.h = new File(input.h, "classes.dex").getPath();
            }
            input.a();
            // A non-zero code throws, so nothing is renamed or loaded.
            int result2 = n.a_2.m(input);
            if (result2 != 0) {
                throw new RuntimeException("dex to jar failed: " + this.jarPath + ", code = " + result2);
            }
            tmpDexFile.renameTo(dexFile);
        }
        String path = dexFile.getPath();
        // This is reached both after a fresh conversion and on a cache hit.
        this.javaClasses.dexClassLoader.a(path);
        return s3.h_2.a;
    }
}
