package ca.zalredex.helpers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Evaluates infix expressions with + - * /, parentheses, leading signs and percent terms. It uses
 * an operator stack and a number stack.
 */
public class Calculator {
	// Limited number parsing (including commas)
	private static NumberFormat	parseFmt = DecimalFormat.getNumberInstance();
	private static DecimalFormatSymbols fmtSyms = new DecimalFormatSymbols();
	
	// XXX Handle overflow
	
	private static boolean isNumber (String s) {
		try
		{
			// Strip percent signs before parsing
			if (s.contains("%"))
			{
				s = s.replaceAll("%","");
			}
			int first = s.indexOf(fmtSyms.getDecimalSeparator());
			if (first != -1 && first != s.lastIndexOf(fmtSyms.getDecimalSeparator()))
			{
				return false;
			}
			// Parse without a leading '+'
			if (s.startsWith("+")) {
				if (s.length() == 1)
				{
					return false;
				}
				s = s.substring(1);
			}
			// The whole text must be read: parse alone stops at the first character that is no
			// part of a number, so "10a5" would pass as 10.
			ParsePosition pos = new ParsePosition(0);
			parseFmt.parse(s, pos);
			return pos.getIndex() > 0 && pos.getIndex() == s.length();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}		
	}
	
	// Get the next non-empty token, with any '$' removed
	private static String nextToken(StringTokenizer lex) {
		while (lex.hasMoreTokens()) {
			String thisTok = lex.nextToken().trim().replaceAll("\\$","");
			if (thisTok.length() != 0) {
				return thisTok;
			}
		}
	
		return null;
	}
	
	private static Exception syntax_exception(String near) {
		return new Exception("Syntax error near '" + near + "'");
	}
	
	private static void calc(Stack<Double> num, String op) throws Exception {
		// If it is a operand, convert it and add it to the stack
		if (isNumber(op)) {
			// Skip over '+' prefix
			if (op.startsWith("+")) {
				op = op.substring(1);
			}
			num.push(new Double(parseFmt.parse(op).doubleValue()));
		}
		else {
			// At least two operands must be in the stack
			if (num.size() < 2) {
				throw new Exception("Not enough operands in the stack");
			}
	
			// Take two operands out of the stack, calculate a
			// new operand and add it to the stack
			double o2 = num.pop().doubleValue();
			double o1 = num.pop().doubleValue();
	
			switch (op.charAt(0))
			{
			case '+':
				o1 = o1 + o2;
				break;
			case '-':
				o1 = o1 - o2;
				break;
			case '*':
				o1 = o1 * o2;
				break;
			case '/':
				if (o2 != 0)
					o1 = o1 / o2;
				else
					throw new Exception("Division by zero!");
				break;
			default:
				break;
			}
	
			num.push(new Double(o1));
		}
	}
	
	public static double calculate(String expr, double parentBalance, double parent) throws Exception {
		if (expr.trim().length() == 0) {
			throw new Exception("The expression is empty!");
		}
	
		Stack<Double> num = new Stack<Double>();
		// The appended ")" makes the top level end the same way a sub-expression does. The
		// delimiters come back as tokens, so operators and parentheses are seen.
		StringTokenizer lex = new StringTokenizer(expr+")", " \t+-/*()", true);
		process_expr(num, lex, parentBalance, parent);
		// Leftover tokens mean a ")" closed the top level early.
		if (num.size() != 1 || lex.hasMoreTokens()) {
			throw syntax_exception(expr);
		}
	
		return num.pop().doubleValue();
	}

	/**
	 * Gives operator precedence. It returns -1 for anything that is not an operator.
	 */
	private static int weight(String op) {
		int w = -1;
		switch (op.charAt(0)) {
		case '+':
		case '-':
			w = 1;
			break;
		case '*':
		case '/':
			w = 2;
			break;
		default:
			break;
		}
		return w;
	}
	
	/**
	 * Alternates between expecting a term and expecting an operator. It reduces and returns on
	 * ")", so running out of tokens before that is a syntax error.
	 */
	private static void process_expr(Stack<Double> numbers, StringTokenizer lex, double parentBalance, double parent) throws Exception {
		boolean numberTerm = true;
		Stack<String> operators = new Stack<String>();
	
		String token;
		while ( (token = nextToken(lex)) != null) {
			if (numberTerm) {
				// Handle '+' and '-' prefixes
				int sign = "-+".indexOf(token.charAt(0)); // -1=unparsed, 0=neg, 1=pos
				if (sign != -1) {
					token = nextToken(lex);
					if (! isNumber(token) ) {
						if (!token.equals("(")) {
							throw syntax_exception(token);
						}
					}
				}
	
				// Sub-expression in parentheses (the two percent bases swap roles inside it)
				if (token.equals("(")) {
					// A '-' prefix negates the sub-expression
					if (sign == 0) {
						// Negation is done by multiplying the sub-expression by -1.
						process_expr(numbers, lex, parent, parentBalance);
						calc(numbers, "-1");	// Hack to support simpler - before the ( rather than -1 *
						calc(numbers, "*");
					} else {
						process_expr(numbers, lex, parent, parentBalance);
					}
					numberTerm = false;
				}
				else {			
					// Compute percent arg based on preference:
					if (token.startsWith("%") || token.startsWith("%%")) {
						if (!isNumber(token)) {
							throw syntax_exception(token);
						}
						String operation;
						if (token.startsWith("%%")) {
							operation = "" + 
							parseFmt.parse(token.substring(2)).doubleValue() * parent / 100.0*(-1) * ((sign == 0 ? -1 : 1));
						} else {
							operation = "" + 
							parseFmt.parse(token.substring(1)).doubleValue() * parentBalance / 100.0*(-1) * ((sign == 0 ? -1 : 1));
						}
						// operation is Double's own text, with '.' whatever the locale, so Double reads it.
						numbers.push(Double.valueOf(operation));
						numberTerm = false;
						continue;
					}
					else if (isNumber(token)) {
						// The sign is put back as a prefix. calc parses "-5" and strips a '+'.
						calc(numbers, (sign == 0 ? "-" : "+") + token);
	
						numberTerm = false;
						continue;
					}
					else {
						throw syntax_exception(token);
					}
				}
			}
			else {
				// Check for the end of a term
				if (token.equals(")")) {
					while (!operators.empty()) {
						calc(numbers, operators.pop());
					}
					return;
				}
				// Check for operator (N.B. weight==-1 if not an operator)
				else if (-1 == weight(token) ) {
					throw syntax_exception(token);
				}
				else {
					// Operators of equal or higher weight are applied first, which makes the
					// evaluation left-associative. For example, 8-4-2 gives (8-4)-2 = 2.
					while (!operators.empty()) {
						String higher = operators.pop();
						if (weight(higher) < weight(token)) {
							operators.push(higher);
							break;
						}
						else {
							calc(numbers, higher);
						}
					}
					operators.push(token);
					numberTerm = true;
				}
			}
		}
	
		throw syntax_exception("<eoe>");
	}
}
