package com.zentatec.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * An <CODE>ExpressionEvaluator</CODE> supports evaluation of
 * arbitrary expressions. Expressions are provided to an
 * <CODE>ExpressionEvaluator</CODE> as strings. The
 * <CODE>ExpressionEvaluator</CODE> tokenizes the string then
 * evaluates the tokens according to built-in and user-defined
 * rules.
 * <P>An <CODE>ExpressionEvaluator</CODE> accepts variables and functions.
 * Constants, variables and functions are combined and evaluated
 * by the <CODE>ExpressionEvaluator</CODE> using boolean, mathematical
 * and comparison operators.
 * <P><STRONG>User-Defined Functions.</STRONG>
 * <P>Users of an <CODE>ExpressionEvaluator</CODE> may define functions
 * for use in expressions. The following example demonstrates how to write an 
 * arithmetic sum function:
 * <PRE>
 *      // Define a new ExpressionEvaluator class with sum function
 *      class MyEvaluator extends ExpressionEvaluator
 *      {
 *          // Override default implementation to add new "sum" function.
 *          public Object getFunctionValue(String name, List args)
 *          {
 *              if (name.equals("sum")) 
 *              {
 *                  int sum = 0;
 *                  for (Iterator it = args.iterator(); it.hasNext(); )
 *                      sum += ((Integer)it.next()).intValue();
 *                  return new Integer(sum);
 *              }
 *              return super.getFunctionValue(name, args);
 *          }
 *      }
 * 
 *      // Now use our new eval.
 *      MyEvaluator eval = new MyEvaluator();
 *      Object o = eval.evaluate("sum(100, 101, 102, 103)");
 *      System.out.println("sum=" + o); // Prints "sum=406"
 * </PRE>
 * <P>Functions in an expression take the form <CODE>foo(arg1,...)</CODE>
 * where <CODE>arg1,...</CODE> are arguments provided to the <CODE>foo</CODE>
 * function when the expression is evaluated. Arguments are space insensitive, 
 * and will be evaluated as expressions using the same rules as discussed
 * here for the top-level expression.
 * <P>Note that functions may return 
 * any object type as a result of the function evaluation.
 */
public class ExpressionEvaluator
{
    private static Logger logger = Logger.getLogger("Eval");

    /**
     * These are the token kinds. Their numeric order also ranks tokens of different kinds in
     * Token.compareTo.
     */
    public final static int SEP = 0;
    public final static int BINOP = 1;
        public final static int UNOP = 2;
    public final static int CONST = 3;
    public final static int NAME = 4;

    /**
     * Create a new <CODE>ExpressionEvaluator</CODE> (rarely necessary).
     * Typical usage is to subclass <CODE>ExpressionEvaluator</CODE>, 
     * optionally adding variables and functions by overriding 
     * its <CODE>getVariableValue</CODE> and <CODE>getFunctionValue</CODE> 
     * and instantiate that custom subclass.
     */
    public ExpressionEvaluator()
    {
    }

    /**
     * Evaluate an expression.
     * @param expression the expression to evaluate.
     * @return an <CODE>Object</CODE> representing the result
     * of the expression. This can be an instance of <CODE>Boolean</CODE>,
     * <CODE>Integer</CODE> or <CODE>String</CODE> or, if
     * using variables or functions which return other types, any such
     * object. <CODE>null</CODE> will be returned if the expression
     * has no single result.
     * @throws Exception if the expression could not be evaluated.
     */
    public Object evaluate(String expression) throws Exception
    {
        // Operators are applied strictly left to right with no precedence, so "1 + 2 * 3" gives 9.
        // Only parentheses change the order.
        List<Token> tokens = tokenize(expression);
        Token result = evaluate(tokens);
        // The result is null when the expression is empty, when it reduces to more than one token,
        // or when its value is null.
        return (result == null ? null : result.getValue());
    }

    /**
     * Override this method to allow variables to be defined.
     * This method will be called when evaluating any string in
     * the form <CODE>someVariable</CODE> in an expression (where
     * <CODE>someVariable</CODE> would be passed to this
     * method). You can then return an <CODE>Object</CODE> representing
     * the variable's value.
     * This implementation always returns <CODE>null</CODE>.
     * @param name the name of undefined variable occurring in an
     * expression.
     * @return an <CODE>Object</CODE> value for the variable or <CODE>null</CODE>
     * @see #evaluate
     */
     protected Object getVariableValue(String name)
     {
         return null;
     }

    /**
     * Evaluate a single function. Override this method to provide
     * your own functions for use in expressions.
     * Any functions which you don't provide support for
     * should be passed to <CODE>super.getFunctionValue</CODE>.
     * This implementation always returns <CODE>null</CODE>.
     * @param functionName <CODE>String</CODE> name of the function to evaluate.
     * @param params A <CODE>List</CODE> of the evaluated argument values.
     * @return an <CODE>Object</CODE> value for the function or <CODE>null</CODE>
     * @see #evaluate
     */
    protected Object getFunctionValue(String functionName, List params)
    {
        return null;
    }

    /**
     * tokenize an expression into a vector of tokens.
     */
    private List<Token> tokenize(String expression)
    {
        char c;
        // A null expression is tokenized as empty, and evaluate then returns null.
        if (expression == null)
            expression = "";
        Vector<Token> tokens = new Vector<Token>();
        StringBuilder currentToken = new StringBuilder();
        boolean inString = false;
        boolean inEscape = false;
        for (int i = 0; i < expression.length(); i++)
        {
            c = expression.charAt(i);
            // In a quoted string: add the character
            // unless it's an escape character, in which
            // case we just set the inEscape flag.
            // When we're in an escape, we insert the next
            // character unconditionally.
            if (inString)
            {
                // An escaped character is taken literally, so \" and \\ put a quote or backslash
                // into the string. No other escapes are translated.
                if (inEscape)
                {
                    currentToken.append(c);
                    inEscape = false;
                }
                else if (c == '"')
                {
                    inString = false;
                    inEscape = false;
                    // A quoted string is a CONST whose value is its own text, so it is never
                    // looked up as a variable.
                    Token t = new Token(CONST, currentToken.toString());
                    // Set the value immediately.
                    t.setValue(t.getName());
                    tokens.add(t);
                    currentToken.setLength(0);
                }
                else if (c == '\\')
                    inEscape = true;
                else
                    currentToken.append(c);
            }
            // Not in string.
            else
            {
                // Whitespace: 
                // Forces the current token to be added 
                // to the token list.
                if (c == ' ' || c == '\t' || c == '\n')
                {
                    // Whitespace only ends the current token. A run of it adds nothing, because
                    // empty text is skipped.
                    addToken(currentToken.toString(), tokens, true);
                    currentToken.setLength(0);
                }
                // Special characters: 
                // Force the current token to be added,
                // then add the special character to the token list.
                else if (c == '(' || c == ')' || c == ',')
                {
                    addToken(currentToken.toString(), tokens, true);
                    currentToken.setLength(0);
                    tokens.add(new Token(SEP, "" + c));
                }
                // Quote character: any current token is added,
                // then the following characters until a matching
                // quote are added as one token.
                else if (c == '"')
                {
                    addToken(currentToken.toString(), tokens, true);
                    currentToken.setLength(0);
                    inString = true;
                    inEscape = false;
                }
                // Other characters: add the character to the current token.
                else
                {
                    // Check for beginning/end of a name.
                    if (currentToken.length() > 0)
                    {
                        char first = currentToken.charAt(0);
                        // A name ends at the first non-identifier character, so "a+b" yields a, +
                        // and b.
                        if (Character.isJavaIdentifierPart(first) && !Character.isJavaIdentifierPart(c))
                        {
                            // name followed by non-identifier character - force name to token.
                            addToken(currentToken.toString(), tokens, true);
                            currentToken.setLength(0);
                        }
                    }
                    // Now check for multi-char ops.
                    if (currentToken.length() == 0 && i < expression.length() - 1 && (c == '<' || c == '>' || c == '!'))
                    {
                        char next = expression.charAt(i + 1);
                        if (next == '=')
                        {
                            currentToken.append(c);
                            i++;
                            c = '=';
                        }
                    }
                    currentToken.append(c);
                    // Text becomes an operator token as soon as it matches one. "&" and "|" alone
                    // do not match, so "&&" and "||" build up over two characters.
                    if (addToken(currentToken.toString(), tokens, false))
                        currentToken.setLength(0);
                }
            }
        }
        // If we have left over characters we need to add them as a token.
        addToken(currentToken.toString(), tokens, true);
        return tokens;
    }

    /**
     * Add the current token to the token list.
     * @param token the token to add
     * @param tokens the list of tokens
     * @param addNames if <CODE>true</CODE> then names should be
     *  added, otherwise the current token should be added only if
     *  it represents a single-character or multi-character 
     *  operator (such as &lt;=)
     * @return <CODE>true</CODE> if the token was added to the list
     */
    private boolean addToken(String token, List<Token> tokens, boolean addNames)
    {
        // Empty text is ignored, so callers may flush the current token unconditionally.
        if (token.length() == 0)
            return false;
        // Organizational characters
        if (token.equals("=="))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("!="))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("&&"))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("||"))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("<"))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("<="))
            tokens.add(new Token(BINOP, token));
        else if (token.equals(">"))
            tokens.add(new Token(BINOP, token));
        else if (token.equals(">="))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("+"))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("-"))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("*"))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("/"))
            tokens.add(new Token(BINOP, token));
        else if (token.equals("!"))
            tokens.add(new Token(UNOP, token));
        else if (!addNames)
            return false;
        // Numbers, booleans, etc.
        else
        {
            try
            {
                Token t = new Token(CONST, token);
                // Integers are tried first, so "007" is 7. A number outside the int range fails to
                // parse and becomes a NAME.
                t.setValue(new Integer(token));
                tokens.add(t);
            }
            catch (NumberFormatException e)
            {
                // true, false and null are matched ignoring case. Any other word becomes a NAME,
                // resolved later as a variable or a function.
                if (token.equalsIgnoreCase("true"))
                {
                    Token t = new Token(CONST, token);
                    t.setValue(new Boolean(true));
                    tokens.add(t);
                }
                else if (token.equalsIgnoreCase("false"))
                {
                    Token t = new Token(CONST, token);
                    t.setValue(new Boolean(false));
                    tokens.add(t);
                }
                else if (token.equalsIgnoreCase("null"))
                {
                    Token t = new Token(CONST, token);
                    t.setValue(null);
                    tokens.add(t);
                }
                else
                {
                    Token t = new Token(NAME, token);
                    tokens.add(t);
                }
            }
        }
        return true;
    }

        private class Token 
        {
                private final int type;
                private final String name;

                /**
                 * Used only for values, functions.
                 */
                private Object value;

                public Token(int type, String name)
                {
                        this.type = type;
                        this.name = name;
                }

                public int getType()
                {
                        return type;
                }

                public String getName()
                {
                        return name;
                }

                public void setValue(Object value)
                {
                        this.value = value;
                }

                public Object getValue()
                {
                        return value;
                }

                /**
                 * Always yields a Boolean value, taken from booleanValue. The type and name are
                 * copied unchanged.
                 */
                public Token negation()
                {
                        Token t = new Token(getType(), getName());
                        t.value = new Boolean(!booleanValue());
                        return t;
                }

                /**
                 * After the type check, two nulls are equal and two Strings compare exactly.
                 * Anything else compares by intValue, so "1" == 1 and 1 == true are both true.
                 */
                public boolean equals(Object obj)
                {
                        if (obj instanceof Token == false)
                                return false;
                        Token other = (Token)obj;
                        if (type != other.getType())
                                return false;
                        Object v1 = value;
                        Object v2 = other.value;
                        if (v1 == null && v2 == null)
                                return true;
                        if (v1 != null && v2 == null)
                                return false;
                        if (v1 == null && v2 != null)
                                return false;
                        if (v1 instanceof String && v2 instanceof String)
                                return v1.equals(v2);
                        return intValue() == other.intValue();
                }

                /**
                 * Tokens of different types order by their type constants. Two numeric Strings
                 * compare as integers, so "10" > "9". Otherwise v1's own compareTo is tried, then
                 * v2's, and last the intValue difference.
                 */
                public int compareTo(Token other)
                {
                    if (type != other.getType())
                        return type - other.getType();
                    Object v1 = value;
                    Object v2 = other.value;
                    if (v1 == null && v2 == null)
                        return 0;
                    if (v1 != null && v2 == null)
                        return 1;
                    if (v1 == null && v2 != null)
                        return -1;
                    if (v1 instanceof String && v2 instanceof String)
                    {
                        try
                        {
                            int i1 = Integer.parseInt((String)v1);
                            int i2 = Integer.parseInt((String)v2);
                            return i1 - i2;
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                    if (v1 instanceof Comparable)
                    {
                        try
                        {
                            return ((Comparable)v1).compareTo(v2);
                        }
                        catch (Exception e) {}
                    }
                    if (v2 instanceof Comparable)
                    {
                        try
                        {
                            return ((Comparable)v2).compareTo(v1);
                        }
                        catch (Exception e) {}
                    }
                    return intValue() - other.intValue();
                }

                /**
                 * Integers are true only when positive, so -1 is false. Strings are true only when
                 * they read "true", ignoring case. null and all other types are false.
                 */
                public boolean booleanValue()
                {
                    if (value instanceof Integer)
                        return ((Integer)value).intValue() > 0;
                    if (value instanceof Boolean)
                        return ((Boolean)value).booleanValue();
                    if (value instanceof String)
                        return Boolean.valueOf((String)value);
                    return false;
                }

                /**
                 * Booleans give 1 or 0 and the string "true" gives 1. Non-numeric strings, null
                 * and all other types give 0.
                 */
                public int intValue()
                {
                    if (value instanceof Integer)
                        return ((Integer)value).intValue();
                    if (value instanceof Boolean)
                        return ((Boolean)value).booleanValue() ? 1 : 0;
                    if (value instanceof String)
                    {
                        if (((String)value).equalsIgnoreCase("true"))
                            return 1;
                        try
                        {
                            return Integer.parseInt((String)value);
                        }
                        catch (NumberFormatException e)
                        {
                            return 0;
                        }
                    }
                    return 0;
                }

                public String toString()
                {
                    StringBuilder sb = new StringBuilder();
                    switch (type)
                    {
                        case SEP: sb.append("SEP"); break;
                        case BINOP: sb.append("BINOP"); break;
                        case UNOP: sb.append("UNOP"); break;
                        case CONST: sb.append("CONST"); break;
                        case NAME: sb.append("NAME"); break;
                        default:
                            sb.append("???");
                    }
                    sb.append(':');
                    sb.append(name);
                    if (type == CONST || type == NAME)
                    {
                        sb.append(':');
                        sb.append(value == null ? "<null>" : value.toString());
                    }
                    return sb.toString();
                }
        }

    /**
     * Evaluate tokens.
     */
    private Token evaluate(List<Token> tokens) throws Exception
    {
        // First we find the deepest expression within parentheses
        // and evaluate that.
        while (tokens.size() > 1)
        {
            int[] indexes = findDeepestParentheses(tokens);
            int left = indexes[0];
            if (left < 0)
                break;
            int right = indexes[1];
            if (right < 0)
                throw new Exception("Mismatched parentheses!");
            // Check for negation or function name before left paren.
            Token prevToken = left > 0 ? tokens.get(left - 1) : null;
            boolean negation = false;
            boolean function = false;
            if (prevToken != null)
            {
                // A "!" directly before "(" is folded into this step. A NAME in that position
                // makes the group a function call rather than a variable.
                if (prevToken.getType() == UNOP && prevToken.getName().equals("!"))
                    negation = true;
                else if (prevToken.getType() == NAME)
                    function = true;
            }
            Token result = null;
            // Handle function call
            if (function)
                result = processFunctionCall(prevToken.getName(), new Vector<Token>(tokens.subList(left + 1, right)));
            // Ok, just a parenthesized expression.
            else
            {
                result = evaluate(new Vector(tokens.subList(left + 1, right)));
                // Deal with negation here.
                if (negation)
                    result = result.negation();
            }

            // Use null if we have no result.
            if (result == null)
                result = new Token(CONST, "null");
            // remove the parens and subexpression and
            // possibly negation operation and name and
            // replace with result.
            if (negation || function)
                left--;
            for (int i = right - left + 1; i > 0; i--)
                tokens.remove(left);
            tokens.add(left, result);
        }
        
        // Now we evaluate the resulting expression, ignoring
        // everything but operators and operands, replacing
        // names with variable values. Some bits of syntax may have
        // snuck through (e.g., leftover commas), so we'll just 
        // ignore them for now.

        // First, replace all names with values.
        for (int i = 0; i < tokens.size(); i++)
        {
            // Names are resolved only after the parentheses pass, by which time every function
            // name has already been consumed along with its call.
            Token t = tokens.get(i);
            if (t.getType() == NAME)
            {
                t = new Token(CONST, t.getName());
                t.setValue(getVariableValue(t.getName()));
                tokens.set(i, t);
            }
        }
        
        // Get rid of separators.
        for (Iterator it = tokens.iterator(); it.hasNext(); )
        {
            // Leftover commas are dropped, so "1, 2" outside a call leaves two constants and the
            // overall result is null.
            Token t = (Token)it.next();
            if (t.getType() == SEP)
                it.remove();
        }

        // Now perform operations several times.
        while (true)
        {
            // Find the operator. 
            int opIndex = findOperator(tokens);
            if (opIndex < 0)
                break;
            // We have an operator. Get it.
            Token t = tokens.get(opIndex);
            String operator = t.getName();
            Token op1 = null;
            Token op2 = null;
            int left = -1;
            int right = -1;
            // Handle unary operators.
            if (t.getType() == UNOP)
            {
                // A "!" in last position has nothing to negate.
                if (opIndex > tokens.size() - 2)
                    throw new Exception("Missing operand for " + t.getName());
                // Get the left and right tokens.
                left = opIndex;
                right = opIndex + 1;
                op2 = tokens.get(right);
            }
            // Handle binary operators.
            else if (t.getType() == BINOP)
            {
                // An operator must have a left and right-hand operand.
                if (opIndex == 0 || opIndex > tokens.size() - 2)
                    throw new Exception("Missing operand(s) for " + t.getName());
                // Get the left and right tokens.
                left = opIndex - 1;
                right = opIndex + 1;
                op1 = tokens.get(left);
                op2 = tokens.get(right);
            }
            else
                // Not an operator.
                continue;
            // Ensure that the operands are constants.
            if (op1 != null && op1.getType() != CONST
                || op2 != null && op2.getType() != CONST)
                throw new Exception("Invalid operand for " + t.getName());
            // Ok, we have a valid operator and operands.
            Token result = performOperation(op1, operator, op2);
            // Use null if we have no result.
            if (result == null)
                result = new Token(CONST, "null");
            // remove the operator and operands and replace with result.
            for (int i = right - left + 1; i > 0; i--)
                tokens.remove(left);
            tokens.add(left, result);
        }

        // Return the final result or return null if we have no result.
        if (tokens.size() == 1)
            return tokens.get(0);
        else
            return null;
    }

    /**
     * Process function call.
     */
    private Token processFunctionCall(String functionName, List<Token> paramTokens) throws Exception
    {
        Vector<Object> params = new Vector<Object>();

        // Evaluate parameters. These could be complex so we need to use
        // our evaluate method to determine the value: for each parameter,
        //
        // Get it as tokens and remove any separators (commas).
        // Evaluate the tokens as an expression.
        // Get the result of the expression.
        while (paramTokens.size() > 0)
        {
            // Arguments come from the deepest parentheses, so they contain no nested groups and
            // every comma separates arguments. "f()" yields an empty parameter list.
            int commaIndex = findComma(paramTokens);
            // No more commas so treat the rest as one parameter.
            if (commaIndex < 0)
                commaIndex = paramTokens.size();
            // We have a parameter starting with zero to the comma index.
            Token result = evaluate(new Vector(paramTokens.subList(0, commaIndex)));

            // Use null if we have no result.
            if (result == null)
                result = new Token(CONST, "null");
            // An empty argument still adds an entry: "f(1,,2)" passes 1, null and 2.
            params.add(result.getValue());
            // Remove the evaluated parameter.
            for (int i = commaIndex + 1; i > 0 && paramTokens.size() > 0; i--)
                paramTokens.remove(0);
        }
        // Evaluate the function call and put the result in a new token.
        Object result = getFunctionValue(functionName, params);
        // The raw result becomes the value, so a null result gives a token whose value is null.
        Token t = new Token(CONST, "" + result);
        t.setValue(result);
        return t;
    }

    /**
     * Finds the first operator.
     * @return the index of the first operator or -1 if there are no operators in the
     * token list.
     */
    private int findOperator(List<Token> tokens)
    {
        for (int i = 0; i < tokens.size(); i++)
        {
            Token t = tokens.get(i);
            if (t.getType() == UNOP || t.getType() == BINOP)
                return i;
        }
        return -1;
    }

    /**
     * Finds the first comma.
     * @return the index of the first comma or -1 if there is no comma
     * token.
     */
    private int findComma(List tokens)
    {
        // Any SEP token matches; inside an argument list, commas are the only separators left.
        for (int i = 0; i < tokens.size(); i++)
        {
            Token t = (Token)tokens.get(i);
            if (t.getType() == SEP)
                return i;
        }
        return -1;
    }

    /**
     * Finds the location of the deepest parentheses.
     * @param tokens the token list in which to find the
     * deepest parentheses.
     * @return the location of the deepest parentheses in
     * an array of integers where the first element is the opening
     * parenthesis and the second element is the closing parenthesis.
     * Both will be -1 if there are no parentheses.
     */
    private int[] findDeepestParentheses(List tokens)
    {
        // Parse each token.
        int curDepth = 0, maxDepth = 0, index = -1, left = -1, right = -1;
        // Returns the innermost group, choosing the first one at that depth. For "( a ( b ) ( c (
        // d ) ) )" the result is {7, 9}, the parentheses around d. If the deepest "(" has no ")",
        // right stays -1.
        for (Iterator it = tokens.iterator(); it.hasNext(); )
        {
            index++;
            Token t = (Token)it.next();
            if (t.getType() != SEP)
                continue;
            if (t.getName().equals("("))
            {
                curDepth++;
                if (curDepth > maxDepth)
                {
                    // Found new max depth - this may mess up a previous
                    // left/right result.
                    maxDepth = curDepth;
                    left = index;
                    // A deeper "(" discards any ")" already recorded, because that one closed a
                    // shallower group.
                    right = -1;
                }
            }
            else if (t.getName().equals(")"))
            {
                // If we are at the deepest we can have a match now.
                if (curDepth == maxDepth)
                    if (right == -1)
                        // Only get first right parenthesis at this depth.
                        right = index;                            
                curDepth--;
            }
        }
        return new int[] { left, right };
    }

    // Perform an operation on two operands. If the operator is
    // unary, op1 should be null. Assumes that operands are of the
    // type CONST.
    private Token performOperation(Token op1, String operator, Token op2)
    {
        // Logical.
        if (operator.equals("!"))
            return op2.negation();
        if (operator.equals("=="))
        {
            // Equality goes through Token.equals, so operands of mixed types compare by intValue.
            boolean result = op1.equals(op2);
            Token t = new Token(CONST, "" + result);
            t.setValue(new Boolean(result));
            return t;
        }
        if (operator.equals("!="))
        {
            boolean result = !op1.equals(op2);
            Token t = new Token(CONST, "" + result);
            t.setValue(new Boolean(result));
            return t;
        }
        if (operator.equals("&&"))
        {
            // Both operands are already evaluated, so && and || never skip the right side.
            boolean result = op1.booleanValue() && op2.booleanValue();
            Token t = new Token(CONST, "" + result);
            t.setValue(new Boolean(result));
            return t;
        }
        if (operator.equals("||"))
        {
            boolean result = op1.booleanValue() || op2.booleanValue();
            Token t = new Token(CONST, "" + result);
            t.setValue(new Boolean(result));
            return t;
        }

        // Comparisons.
        if (operator.equals("<"))
        {
            // Ordering goes through Token.compareTo, so numeric Strings compare as numbers.
            boolean result = op1.compareTo(op2) < 0;
            Token t = new Token(CONST, "" + result);
            t.setValue(new Boolean(result));
            return t;
        }
        if (operator.equals("<="))
        {
            boolean result = op1.compareTo(op2) <= 0;
            Token t = new Token(CONST, "" + result);
            t.setValue(new Boolean(result));
            return t;
        }
        if (operator.equals(">"))
        {
            boolean result = op1.compareTo(op2) > 0;
            Token t = new Token(CONST, "" + result);
            t.setValue(new Boolean(result));
            return t;
        }
        if (operator.equals(">="))
        {
            boolean result = op1.compareTo(op2) >= 0;
            Token t = new Token(CONST, "" + result);
            t.setValue(new Boolean(result));
            return t;
        }

        // Math.
        if (operator.equals("+"))
        {
            // Arithmetic is done in int and wraps on overflow; operands that are not numbers count
            // as their intValue.
            int result = op1.intValue() + op2.intValue();
            Token t = new Token(CONST, "" + result);
            t.setValue(new Integer(result));
            return t;
        }
        if (operator.equals("-"))
        {
            int result = op1.intValue() - op2.intValue();
            Token t = new Token(CONST, "" + result);
            t.setValue(new Integer(result));
            return t;
        }
        if (operator.equals("*"))
        {
            int result = op1.intValue() * op2.intValue();
            Token t = new Token(CONST, "" + result);
            t.setValue(new Integer(result));
            return t;
        }
        if (operator.equals("/"))
        {
            // Division truncates toward zero, so 7 / 2 is 3. A zero divisor throws
            // ArithmeticException out of evaluate.
            int result = op1.intValue() / op2.intValue();
            Token t = new Token(CONST, "" + result);
            t.setValue(new Integer(result));
            return t;
        }
        // Unknown.
        return null;
    }
}
