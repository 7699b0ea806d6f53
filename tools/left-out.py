#!/usr/bin/env python3
"""Finds the first-commit files that don't compile yet and writes them to the pom's <excludes> and
the README's left-out list, each with the missing names that keep it out.

Run after `mvn -q -B generate-sources` (it needs target/classes with the AARs' classes and the
generated R). Compiles src/main/java, stubs/ and the generated R with javac, drops the files that
fail, and repeats until the rest compiles.
"""
import collections, json, os, re, shutil, subprocess, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'],
               check=True, stdout=subprocess.DEVNULL)
cp = open('target/cp.txt').read().strip() + ':target/classes'
files = sorted(subprocess.check_output(
    "find src/main/java target/generated-sources/r stubs -name '*.java'", shell=True).decode().split())
gen = [f for f in files if not f.startswith('src/main/java/')]
src = [f for f in files if f.startswith('src/main/java/')]


def compile_errors(names, root='src/main/java/', classpath=cp, out_dir='target/javac-out'):
    shutil.rmtree(out_dir, ignore_errors=True)
    with open('target/javac-files.txt', 'w') as f:
        f.write('\n'.join(names))
    out = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-source', '8', '-target', '8',
                          '-Xmaxerrs', '100000', '-XDshould-stop.ifError=FLOW', '-cp', classpath, '-d', out_dir,
                          '@target/javac-files.txt'], capture_output=True, text=True).stderr
    found = collections.defaultdict(set)
    for block in re.split(r'\n(?=%s\S+\.java:\d+: error)' % root, out):
        m = re.match(r'(%s\S+\.java):\d+: error: (.*)' % root, block)
        if not m:
            continue
        name, msg = m.groups()
        symbol = re.search(r'symbol:\s+(class|variable|method) (\w+)', block)
        where = re.search(r'location: (?:class|interface|variable \w+ of type) ([\w.]+)', block)
        if msg.startswith('package') and msg.endswith('does not exist'):
            found[name].add(msg.split()[1])
        elif 'cannot find symbol' in msg and symbol:
            what = symbol.group(2)
            if symbol.group(1) != 'class' and where and not what[0].isupper():
                what = where.group(1).split('.')[-1] + '.' + what
            found[name].add(what)
        elif 'does not override' in msg:
            found[name].add('shortened support-library overrides')
        else:
            found[name].add(msg.strip()[:60])
    return found


left_out, reasons = set(), {}
while True:
    errors = compile_errors([f for f in src if f not in left_out] + gen)
    if not errors:
        break
    for name, what in errors.items():
        reasons[name] = sorted(what)
    left_out |= set(errors)

# tests that use a left-out class wait with it
tests = sorted(subprocess.check_output("find src/test/java -name '*.java'", shell=True).decode().split())
tests_out = set()
while tests:
    errors = compile_errors([f for f in tests if f not in tests_out], 'src/test/java/',
                            cp + ':target/javac-out', 'target/javac-test-out')
    if not errors:
        break
    tests_out |= set(errors)

rel = lambda f: f.split('/java/', 1)[1]
pom = open('pom.xml').read()
for tag, names in (('excludes', left_out), ('testExcludes', tests_out)):
    lines = ''.join('            <exclude>%s</exclude>\n' % rel(f) for f in sorted(names))
    pom = re.sub(r'(<%s>).*?(</%s>)' % (tag, tag),
                 lambda m: m.group(1) + '\n' + lines + '          ' + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)

readme = open('README.md').read()
lines = ''.join('- `%s`: needs %s\n' % (rel(f), ', '.join(reasons[f][:4]) + (', ...' if len(reasons[f]) > 4 else ''))
                for f in sorted(left_out))
readme = re.sub(r'(<!-- left-out -->\n).*?(<!-- /left-out -->)', lambda m: m.group(1) + lines + m.group(2),
                readme, flags=re.S)
lines = ''.join('- `%s`\n' % rel(f) for f in sorted(tests_out))
readme = re.sub(r'(<!-- tests-left-out -->\n).*?(<!-- /tests-left-out -->)', lambda m: m.group(1) + lines + m.group(2),
                readme, flags=re.S)
open('README.md', 'w').write(readme)
print('%d of %d main files compile; %d left out; %d tests wait for them' % (len(src) - len(left_out), len(src), len(left_out), len(tests_out)))
