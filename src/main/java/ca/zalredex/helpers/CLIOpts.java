package ca.zalredex.helpers;

// Emulate the positional getopt functionality of the unix getopt(3C)
public class CLIOpts {
	private String argv[];              // the list of arguments to process
	private int optind = 0;             // the index of the next arg to process
	/**
	 * Starts at 1 to skip the leading '-'. It goes back to 1 whenever optind moves to the next
	 * argument.
	 */
	private int pos = 1;                // position of the next opt. to process in argv[optind]
	private String optarg = null;       // the option argument
	private String prog_name;           // name of program (used for error messages)
	public boolean opterr = true;       // set false to disable error messages
	public char optopt;                 // the current option char
	public boolean optmis = false;      // true if a required option argument was missing
	
	// Construct CLIOpts from the list of command-line arguments
	public CLIOpts(String program_name, String[] command_line_args) {
		prog_name = program_name;
		argv = command_line_args;
	}
	
	/**
	 * Returns the next option character, '?' (or ':' in quiet mode) on error, and -1 when options
	 * end. After -1, optind points at the first non-option argument, and a "--" has been consumed.
	 */
	public int getopt(String optstring) {
		optarg = null;              // Reset from any previous call
	
		if (pos == 1) {             // If next option start...
			// Return -1 when no more args, or not an option
			if (optind >= argv.length || argv[optind].length() == 0 || argv[optind].charAt(0) != '-' || argv[optind].length() == 1)
				return -1;
	
			// Special case of --
			if (argv[optind].equals("--")) {
				optind++;
				pos = 1;
				return -1;
			}
		}
	
		int len = argv[optind].length();
		char option = optopt = argv[optind].charAt(pos);
		boolean quiet_mode = optstring.length() > 0 && ':' == optstring.charAt(0);  // Quiet mode means return ':'s
		optmis = false;                                             // So far, so good
		int i;
		if (-1 == (i = optstring.indexOf(option))) {
			if (opterr && !quiet_mode) {
				System.err.println(prog_name + ": illegal option -- " + optopt);
				System.err.flush();
			}
			// An unknown option gives ':' in quiet mode only if more characters follow it in the
			// same word. Either way, the rest of the word becomes optarg and the whole word is
			// consumed. For example, "-xfoo" with x unknown gives optarg "foo".
			option = quiet_mode && pos < len - 1 ? ':' : '?';  // Introduce an error
			if (pos < len - 1)
				optarg = argv[optind].substring(pos + 1);      // Keep the rest of the argument
		}
		else if (optstring.length() > i+1 && optstring.charAt(i+1) == ':') {  // Takes an option argument
			if (pos + 1 < len) {
				optarg = argv[optind].substring(pos + 1); // Argument attached to the option
			}
			else {                                        // Must be separate
				if (optind + 1 < argv.length) {
					// For "-o file", optarg is "file" and optind ends up past both words.
					optarg = argv[++optind];
				}
				else {
					if (opterr && !quiet_mode) {
						System.err.println(prog_name + ": option requires an argument -- " + optopt);
						System.err.flush();
					}
					optmis = true;
					option = quiet_mode ? ':' : '?';
				}
			}
		}
		else if (pos + 1 < len) {   // Handle cluster of no-arg options
			pos++;
			return option;
		}
	
		optind++;
		pos = 1;
		return option;
	}
	
	// The option argument (if one exists)
	public String optarg() {
		return optarg;
	}
	
	// The current option character
	public char optopt() {
		return optopt;
	}
	
	// The current index of the argument array being processed
	public int optind() {
		return optind;
	}
	
	// Returns the rest of the arguments after the options
	public String[] getArgs() {
		// This gives the operands only once getopt has returned -1.
		if (optind < argv.length) {
			String[] res = new String[argv.length - optind];
			System.arraycopy(argv, optind, res, 0, res.length);
			return res;
		} else {
			return new String[0];
		}
	}
}
