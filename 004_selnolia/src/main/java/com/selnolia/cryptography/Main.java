/*
 * Command-line maintenance tool that dispatches the first argument to one of the tool objects
 * registered in the static m_toolMap, passing it the remaining arguments. main first runs
 * StandAloneInitHelper with an init.xml resource, then looks up the command, falling back to help
 * when it is absent or unknown. The tools share m_toolMap, which HelpTool walks to print usage,
 * and the CryptoFactory singleton, through which services are listed, aliased, cloned or used. The
 * encrypt, decrypt and digest commands take their input from the PROP_INPUT_STRING system property
 * when it is set, and otherwise read stdin to EOF and trim it, before printing the result to
 * stdout.
 */
package com.selnolia.cryptography;

import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.CryptoService;
import com.selnolia.api.cryptography.CryptoServiceType;
import com.selnolia.api.cryptography.Digester;
import com.selnolia.api.cryptography.EncrypterException;
import com.selnolia.api.cryptography.KeyManager;
import com.selnolia.api.cryptography.NoSuchServiceException;
import com.selnolia.api.cryptography.SymmetricEncrypter;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.preferences.StandAloneInitHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  CommandLine interface to perform cryptography maintenance. More cryptography
 *  functions should be added here as needed.
 **/
public class Main {
    /**
     * In the shown code this logger is used only for the debug message in CloneEncrypterTool.
     */
    public static final Logger LOGGER = LogManager.getLogger(Main.class);

    /*  constants */
    protected static final String PROP_INPUT_STRING =
            "com.selnolia.cryptography.input-string";

    /**  Wraps the instantiation of these tiny tool classes. Doesn't need to be
     *  dynamic at this point.
     **/
    static final Map/*<String,Tool>*/ m_toolMap = new TreeMap();

    static {
        // TreeMap keeps the help listing alphabetical
        m_toolMap.put("help",               new HelpTool());
        // Each key is the exact, case-sensitive command word matched against args[0] in main;
        // putting the same key twice would replace the earlier tool.
        m_toolMap.put("list",               new ListTool());
        m_toolMap.put("digest",             new DigestTool());
        m_toolMap.put("info",               new InfoTool());
        m_toolMap.put("encrypt",            new EncryptTool());
        m_toolMap.put("decrypt",            new DecryptTool());
        m_toolMap.put("alias",              new AliasTool());
        m_toolMap.put("clone-encrypter",    new CloneEncrypterTool());
        m_toolMap.put("algorithm-list",     new ListAlgorithmsTool());
        m_toolMap.put("provider-info",      new ListProviderInfoTool());
    }

    /** Effective abstract class to represent a command line tool.
     **/
    private static abstract class Tool {
        /**
         * Receives the command line with the command name already removed by shift, so args[0] is
         * the tool's first own argument.
         */
        abstract void main(String[] args)
                throws IOException, EncrypterException;

        /**  Returns the args specification to go with command.
         **/
        abstract String arglist();
        /**  One line command summary.
         **/
        abstract String info();

        /**  Wrap the specified String into the specified column width (if
         *  possible).
         **/
        static List/*<String>*/ wrap(String str, int firstWidth, int width) {
            // Greedy word wrap: a string shorter than firstWidth becomes one line; otherwise
            // whitespace-separated tokens are joined by single spaces while they fit, the first
            // line against firstWidth and later lines against width. E.g. wrap("aaa bbb ccc", 8,
            // 8) gives "aaa bbb" (3+3+1=7 < 8) and then "ccc", because 7+3+1=11 is not below 8.
            List/*<String>*/ result = new ArrayList();

            if (str.length() < firstWidth) {
                result.add(str);
            }
            else {
                // The target switches from firstWidth to width only after the first line is
                // flushed at the else branch below.
                int target = firstWidth;
                // Splitting on space, tab and newline collapses runs of whitespace, so the
                // original spacing and line breaks are not kept.
                String delim = " \t\n";
                StringBuffer buf = new StringBuffer();

                StringTokenizer tokens =
                        new StringTokenizer(str, delim);
                while (tokens.hasMoreTokens()) {
                    String token = tokens.nextToken();
                    // The +1 reserves room for the joining space; the strict comparison keeps each
                    // line shorter than its target, except that a token longer than the target
                    // still starts its own line.
                    if ((buf.length() + token.length() + 1) < target) {
                        if (buf.length() > 0) {
                            buf.append(" ");
                        }
                        buf.append(token);
                    }
                    else {
                        // The buffer is flushed as it stands, so when the very first token does
                        // not fit, an empty string becomes the first line.
                        result.add(buf.toString());
                        buf = new StringBuffer(token);
                        target = width;
                    }
                }
                // Emits the last partial line; the check keeps an empty trailing line out.
                if (buf.length() > 0) {
                    result.add(buf.toString());
                }
            }
            return result;
        }

        /**  Reads all the characters off the stream, returning them as a
         *  String. When returning, completely closes stream.
         **/
        String readToEOF(InputStream inputStream) throws IOException {
            // Decodes bytes with the platform default charset through InputStreamReader.
            BufferedReader is = null;
            StringBuffer buf = new StringBuffer();

            try {
                is = new BufferedReader(new InputStreamReader(inputStream));
                // c starts at 0 only to enter the loop; it ends once read returns -1, and that -1
                // is not appended.
                for (int c = 0; c >= 0;) {
                    c = is.read();
                    if (c != -1) {
                        buf.append((char) c);
                    }
                }
            }
            finally {
                // Closing the BufferedReader also closes the wrapped stream, so when System.in is
                // passed it cannot be read again in this process.
                if (is != null) {
                    is.close();
                }
            }
            return buf.toString();
        }
    }

    /** Create or adjust an alias to an existing service.
     **/
    private static class AliasTool extends Tool {
        /**
         * The alias name comes first and the existing service name second.
         */
        String arglist() {return "[aliasname] [referencedservice]";}

        public String info() {
            return "Creates or adjusts an alias to a service.";
        }

        void main(String[] args) throws IOException, EncrypterException {

            // Anything other than exactly two arguments prints the general help; HelpTool ignores
            // the arguments it is given.
            if (args.length != 2) {
                (new HelpTool()).main(args);
                return;
            }
            String aliasName = args[0];
            String refName = args[1];
            CryptoFactory factory
                    = CryptoFactory.getInstance();
            // The referenced service is looked up only to confirm that it exists; setAlias
            // receives the name, not this object.
            CryptoService refService = factory.findService(refName);
            if (refService == null) {
                System.err.println("Referenced service, \""
                        + refName + "\" not found.");
            }
            else {
                factory.setAlias(aliasName, refName);
            }
            return;
        }

        private AliasTool() {}
    }

    /** Clone an existing symmetric encrypter under a new name.
     **/
    static private class CloneEncrypterTool extends Tool {
        /**
         * Braces mark the optional keyname and label, so the command accepts two to four
         * arguments.
         */
        String arglist() {return "[original] [new name]"
                + " {[new keyname] {[new label]}} ";}

        public String info() {
            return "Clones an encrypter and assigns a new name and optional keyname and label. Label will match keyname if label not specified. Likewise, keyname will follow name.";
        }

        void main(String[] args) throws IOException, EncrypterException {
            if ((args.length < 2) || (args.length > 4)) {
                (new HelpTool()).main(args);
                return;
            }
            String existingEncrypterName = args[0];
            String newEncrypterName = args[1];

            // Defaults cascade: with "A B" the key name and label are both B; with "A B K" both
            // are K; with "A B K L" the label is L.
            String newKeyName = null;
            if (args.length > 2) {
                newKeyName = args[2];
            }
            else {
                newKeyName = newEncrypterName;
            }

            String label = null;
            if (args.length > 3) {
                label = args[3];
            }
            else {
                label = newKeyName;
            }

            CryptoFactory factory = CryptoFactory.getInstance();

            // Prevent overwriting an existing service.
            CryptoService service = factory.findService(newEncrypterName);
            // Rejects a new name that is already taken before any other check or change.
            if (service != null) {
                System.err.println("Cannot clone service."
                        + "  Service exists: " + newEncrypterName);
                return;
            }

            CryptoService serviceByTag = null;
            // The label is checked as a tag among symmetric encrypters; NoSuchServiceException is
            // the expected outcome and leaves serviceByTag null.
            try {
                serviceByTag
                        = factory.findServiceByTag
                        (label, CryptoServiceType.SYMMETRIC_ENCRYPTER);
            }
            catch (NoSuchServiceException ex) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("No such service correctly determined: "
                            + label);
                }
                // If there is no such service then EXCELLENT! This should
                // always be the case.
            }
            // A label already used as a tag by another symmetric encrypter stops the clone and
            // names the owning service.
            if (serviceByTag != null) {
                System.err.println("Cannot clone service."
                        + " Tag already used by service: "
                        + serviceByTag.getName());
                return;
            }

            CryptoService existingService =
                    factory.findService(existingEncrypterName);
            // The source encrypter is looked up only after both the name and tag checks have
            // passed.
            if (existingService == null) {
                System.err.println("Cannot clone service, \""
                        + existingEncrypterName + "\": not found.");
                return;
            }

            // A source service that is not a SymmetricEncrypter ends the command with no output.
            if (existingService instanceof SymmetricEncrypter) {
                SymmetricEncrypter existingEncrypter
                        = (SymmetricEncrypter) existingService;
                // The clone reuses the source's implementation class, KeyManager, algorithm and
                // provider; only the service name, label and key name differ.
                Class myClass = existingService.getClass();
                KeyManager keyManager = existingEncrypter.getKeyManager();
                String algorithmName  = existingEncrypter.getAlgorithmName();
                String providerName = existingEncrypter.getProviderName();
                factory.addSymmetricEncrypter(newEncrypterName,
                        myClass, label, keyManager, newKeyName,
                        algorithmName, providerName);
            }
        }

        private CloneEncrypterTool() {}
    }

    /** Decrypt stdin with the named encrypter and write to stdout.
     *  If property PROP_INPUT_STRING is defined, then use
     *  it instead of stdin.
     **/
    private static class DecryptTool extends Tool {
        String arglist() {return "[encrypter]";}

        public String info() {
            return "Decrypts stdin with the named encrypter and"
                    + " writes output to stdout.";
        }

        void main(String[] args) throws IOException, EncrypterException {
           // With no argument the service named "DefaultEncrypter" is used; extra arguments are
           // ignored.
           String serviceName = "DefaultEncrypter";
           if (args.length >= 1) {
               serviceName = args[0];
           }

           // The encrypter is looked up before the input is read, the reverse of EncryptTool's
           // order.
           SymmetricEncrypter symmetricEncrypter
                   = CryptoFactory.getInstance().findSymmetricEncrypter
                   (serviceName);

           String message = null;

           String inputStringProperty = System.getProperty(PROP_INPUT_STRING);

           // A property value is used exactly as given, while stdin input is trimmed, so
           // surrounding whitespace or a trailing newline from a pipe does not reach decrypt.
           if (inputStringProperty != null) {
               message = inputStringProperty;
           }
           else {
               InputStream inputStream = System.in;

               // Read everything off stdin.
               message = readToEOF(inputStream).trim();
           }

           // Whatever decrypt returns is printed with println, which appends a line separator.
           String cipher = symmetricEncrypter.decrypt(message);
           System.out.println(cipher);
        }

        private DecryptTool() {}
    }

    /** Dump a digest of the argument, currently just reads stdin.
     * If property PROP_INPUT_STRING is defined, then use
     * it instead of stdin.
     *
     **/
    private static class DigestTool extends Tool {
        /**
         * The listed names are only advertised; any argument is passed to findDigester unchanged,
         * and with none "MD5" is used.
         */
        public String arglist() {return "(MD5|SHA1)";}

        public String info() {
            return "Reads a message from standard input and prints a message"
                    + " digest.";
        }

        public void main(String[] args) throws IOException {
            String serviceName = "MD5";
            if (args.length >= 1) {
                serviceName = args[0];
            }

            Digester digester
                    = CryptoFactory.getInstance().findDigester(serviceName);

            // Read everything.
            String message = null;

            String inputStringProperty = System.getProperty(PROP_INPUT_STRING);

            if (inputStringProperty != null) {
                message = inputStringProperty;
            }
            else {
                InputStream inputStream = System.in;
                // Read everything off stdin.
                message = readToEOF(inputStream).trim();
            }

            // The digest string is printed as computeDigest formats it, followed by a line
            // separator.
            String digest = digester.computeDigest(message);
            System.out.println(digest);
        }

        private DigestTool() {}
    }

    /** Encrypt stdin with the named encrypter and write to stdout.
     *  If property PROP_INPUT_STRING is defined, then use
     *  it instead of stdin.
     **/
    private static class EncryptTool extends Tool {
        String arglist() {return "[encrypter]";}

        public String info() {
            return "Encrypts stdin with the named encrypter and"
                    + " writes output to stdout.";
        }

        void main(String[] args) throws IOException, EncrypterException {

            // Same defaulting as DecryptTool: the first argument names the encrypter, otherwise
            // "DefaultEncrypter".
            String serviceName = "DefaultEncrypter";
            if (args.length >= 1) {
                serviceName = args[0];
            }

            String message = null;

            String inputStringProperty = System.getProperty(PROP_INPUT_STRING);

            if (inputStringProperty != null) {
                message = inputStringProperty;
            }
            else {
                InputStream inputStream = System.in;

                // Read everything off stdin.
                message = readToEOF(inputStream).trim();
            }

            // The lookup comes after the input is read, so stdin is consumed before the encrypter
            // is resolved.
            SymmetricEncrypter symmetricEncrypter
                    = CryptoFactory.getInstance().findSymmetricEncrypter
                    (serviceName);
            String cipher = symmetricEncrypter.encrypt(message);
            System.out.println(cipher);
       }
        private EncryptTool() {}
    }

    /**
     * Print some help.
     **/
    private static class HelpTool extends Tool {
        /**
         * Prints one usage line for each entry in m_toolMap, in key order, with the summary
         * aligned in a column.
         */
        public void main(String[] args) {
            System.out.println("  java -jar cmgt_cryptography-tool.jar"
                    + " [command] {args}"
                    + "\n\n  where command is one of:");

            for (Iterator iterator = m_toolMap.keySet().iterator();
            iterator.hasNext(); ) {
                String toolName = (String) iterator.next();
                Tool tool = (Tool) m_toolMap.get(toolName);

                String arglist = tool.arglist();
                String info = tool.info();

                // Each line starts with a four-space indent, then the command word and its
                // arglist.
                StringBuffer buf = new StringBuffer("    ");
                buf.append(toolName);
                buf.append(" ");
                buf.append(arglist);

                // pad
                while (buf.length() < 37) {
                    // Padding to 37 and then adding " # " puts the summary at column 40 whenever
                    // name and arglist fit.
                    buf.append(" ");
                }

                // After this the buffer is at least 40 characters long, so the summary width below
                // is at most 40.
                buf.append(" # ");

                // Limit to 80 column page.
                List infoWrapped = wrap(info, 80 - buf.length(), 40);
                // The first chunk gets whatever remains of 80 columns. For clone-encrypter the
                // prefix reaches 72 characters, so it gets 5, "Clones" does not fit, and wrap
                // returns an empty first line, putting the whole summary on continuation lines.
                for (Iterator infoIter = infoWrapped.iterator();
                infoIter.hasNext(); ) {
                    String s = (String) infoIter.next();
                    buf.append(s);
                    if (infoIter.hasNext()) {
                        // Continuation lines repeat the '#' marker in a fixed column so that
                        // wrapped text stays aligned under it.
                        buf.append("\n"
                                + "                                      # ");
                    }
                }
                System.out.println(buf.toString());
            }
            // Reminds the user that PROP_INPUT_STRING, set with -D, replaces stdin for encrypt,
            // decrypt and digest.
            System.out.println("  Value to encrypt or digest may also be"
                    + " specified as a \"-D\" define.\n  E.g.:"
                    + " \"-D" + PROP_INPUT_STRING + "=value\"");
            return;
        }
        public String arglist() {return "";}

        public String info() {return "This message.";}

        private HelpTool() {}
    }

    /**
     * List info about the named service.
     **/
    private static class InfoTool extends Tool {
        /**
         * Accepts any number of names and prints one line for each; with no names it prints
         * nothing.
         */
        String arglist() {return "[service-name] ...";}

        public String info() {return "Detailed information about a named"
                + " service.";}

        void main(String[] args) throws IOException {
            CryptoFactory factory = CryptoFactory.getInstance();
            for (int i = 0; i < args.length; ++i) {
                String serviceName = args[i];
                // A name that findServicePlain cannot resolve prints "Not Found"; any other result
                // is printed through its toString.
                CryptoService service = factory.findServicePlain(serviceName);

                System.out.print(serviceName);
                System.out.print(": ");

                if (service == null) {
                    System.out.println("Not Found");
                }
                else {
                    System.out.println(service);
                }
            }
        }

        private InfoTool() {}
    }

    /** List the various services under control by this factory.
     **/
    static private class ListTool extends Tool {
        public String arglist() {return "";}

        public String info() {return "A brief listing of services.";}

        public void main(String[] args) {
            // Copying the names into a TreeSet sorts them and drops duplicates before printing.
            CryptoFactory factory = CryptoFactory.getInstance();
            Collection serviceNames
                    = new TreeSet(factory.getServiceNames());
            for (Iterator serviceNameIterator = serviceNames.iterator();
                    serviceNameIterator.hasNext(); ) {
                String serviceName = (String) serviceNameIterator.next();
                // Non-instantiating version of findService.
                CryptoService service = factory.findServicePlain(serviceName);
                String type;
                String description;
                // A name that does not resolve is still listed, with "NULL" as both type and
                // description.
                if (service == null) {
                    type = "NULL";
                    description = "NULL";
                }
                else {
                    type = service.getType().toString();
                    description = service.getDescription();

                    // A null description is replaced so that wrap below always gets a non-null
                    // string.
                    if (description == null) {
                        description = "No description.";
                    }
                }

                // Line layout matches HelpTool: name and type padded to 37 columns, then " # " and
                // the wrapped description.
                StringBuffer buf = new StringBuffer();
                buf.append(serviceName);
                buf.append(" (");
                buf.append(type);
                buf.append(")");

                // pad
                while (buf.length() < 37) {
                    buf.append(" ");
                }

                buf.append(" # ");

                // Limit to 80 column page.
                List lines = wrap(description, 80 - buf.length(), 40);
                for (Iterator infoIter = lines.iterator();
                infoIter.hasNext(); ) {
                    String s = (String) infoIter.next();
                    buf.append(s);
                    if (infoIter.hasNext()) {
                        buf.append("\n"
                         + "                                      # ");
                    }
                }
                System.out.println(buf);
            }
        }

        private ListTool() {}
    }

    /** Remove a service from the configuration; not implemented.
     **/
    static private class RemoveServiceTool extends Tool {
        String arglist() {return "[name]";}

        public String info() {
            return "Removes a named service from the configuration.";
        }

        void main(String[] args) throws IOException, EncrypterException {
            return;
        }

        private RemoveServiceTool() {}
    }

    /**
     * Lists the algorithm names that the installed JCA providers register for each requested
     * service type.
     */
    static private class ListAlgorithmsTool extends Tool {
        /**
         * Default service types, used when no arguments are given and also shown as the choices in
         * arglist.
         */
        private String[] allServiceNames
                = new String[] {
            "Signature", "MessageDigest", "Cipher", "Mac", "KeyStore"
        };

        /**
         * Builds "[Signature|MessageDigest|Cipher|Mac|KeyStore]" from allServiceNames, placing '|'
         * between entries but not after the last.
         */
        String arglist() {
            StringBuffer buf = new StringBuffer("[");
            for (int i = 0; i < allServiceNames.length; ++i) {
                String serviceName = allServiceNames[i];
                buf.append(serviceName);
                if (i < allServiceNames.length - 1) {
                    buf.append("|");
                }
            }
            buf.append("]");
            return buf.toString();
        }

        String info() {
            return "Utility to list algorithms provided by"
                    + " the named service";
        }

        void main(String[] args) throws IOException, EncrypterException {

            String[] serviceNames;

            if (args.length > 0) {
                // Arguments replace the default list entirely rather than adding to it.
                serviceNames = args;
            }
            else {
                serviceNames = allServiceNames;
            }

            for (int i = 0; i < serviceNames.length; ++i) {
                String serviceName = serviceNames[i];
                System.out.println("Service: " + serviceName);
                // Security.getAlgorithms returns an empty set for a service type no provider
                // supports, so only the "Service:" header is printed.
                Set algorithms = Security.getAlgorithms(serviceName);

                for (Iterator iterator = algorithms.iterator();
                iterator.hasNext(); ) {
                    Object o = iterator.next();
                    System.out.println("  " + o);
                }
            }
        }

        private ListAlgorithmsTool() {}

    }

    /**
     * Prints the info string of named or all installed security providers.
     */
    static private class ListProviderInfoTool extends Tool {
        String arglist() {
            // The choices are read from the installed providers each time help is printed, so they
            // depend on the runtime.
            Provider[] providers = Security.getProviders();
            StringBuffer buf = new StringBuffer("[");
            for (int i = 0; i < providers.length; ++i) {
                Provider provider = providers[i];
                buf.append(provider.getName());
                if (i < providers.length - 1) {
                    buf.append("|");
                }
            }
            buf.append("]");
            return buf.toString();
        }

        String info() {
            return "Utility to list services provided by"
                    + " the named provider";
        }

        void main(String[] args) throws IOException, EncrypterException {
            if (args.length > 0) {
                for (int i = 0; i < args.length; ++i) {
                    String name = args[i];
                    // Security.getProvider returns null for a name that is not installed, which is
                    // reported as "Not Found".
                    Provider provider = Security.getProvider(name);
                    System.out.println("Service: " + name);
                    if (provider == null) {
                        System.out.println("    Not Found");
                    }
                    else {
                        System.out.println("    " + provider.getInfo());
                    }
                }
            }
            else {
                // With no arguments each installed provider is printed, in the order
                // Security.getProviders returns them.
                Provider[] providers = Security.getProviders();
                for (int i = 0; i < providers.length; ++i) {
                    Provider provider = providers[i];
                    System.out.println("Service: " + provider.getName());
                    System.out.println("    " + provider.getInfo());
                }
            }
        }

        private ListProviderInfoTool() {}
    }

    /**
     * Dispatch to one of the above tools.
     *
     **/
    public static void main(String[] args)
        throws IOException, EncrypterException, InitManagerException {

        // Initialization runs before the command is looked up, so it happens even for help or an
        // unknown command.
        StandAloneInitHelper initHelper = new StandAloneInitHelper();

        initHelper.init("com/selnolia/cryptography/init.xml");
        String toolName = null;
        // With no arguments the help tool is run.
        if (args.length < 1) {
            toolName = "help";
        }
        else {
            toolName = args[0];
        }

        Tool tool = (Tool) m_toolMap.get(toolName);
        if (tool == null) {
            // An unknown command falls back to help; its name is still shifted off before help
            // runs.
            tool = (Tool) m_toolMap.get("help");
        }

        // The command word is removed, so the tool sees only its own arguments.
        tool.main(shift(args));
    }

    /**
     * Shift off the first argument.
     **/
    private static String[] shift(String[] args) {
        String[] result;

        if (args.length > 0) {
            // E.g. {"encrypt", "X"} becomes {"X"}; a single-element array becomes an empty one.
            result = new String[args.length - 1];
            System.arraycopy(args, 1, result, 0, args.length - 1);
        }
        else {
            // An empty array is returned as the same instance, as it has nothing to remove.
            result = args;
        }
        return result;
    }

    /** Only static entry points; not instantiable.
    **/
    private Main() { }
}
