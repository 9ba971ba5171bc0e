/*
 * Grammar of RDM SQL expressions. RdmSqlCompiler, RdmDefaultLiteralNode and RdmDefaultRelOpNode
 * read the token types (4..43) by RdmSqlParser's names; they keep their numbers. ANTLR 3 numbers
 * the named tokens (lexer rules, fragments and the imaginary tokens below) from 4 upward in the
 * alphabetical order of their names, and the parser's quoted literals after them, so the set of
 * names pins the numbers: a new named token must sort after TRUE (43), as WS does.
 *
 * The input comes through CaseInsensitiveLetterCharStream, which shows the lexer every letter in
 * lower case (and any non-ASCII letter as '\u0001') while token texts keep the user's spelling.
 * Keywords are therefore written in lower case here.
 *
 * A syntax error ends the parse: main() throws the RecognitionException, and RdmSqlCompiler
 * reports it. Lexer errors go to the error reporter set on the lexer.
 */
grammar RdmSql;

options {
    output = AST;
    ASTLabelType = CommonTree;
}

tokens {
    FUNCTION;
    IS_NOT_NULL;
    IS_NULL;
    LIKE_ESCAPE;
    LIST;
    NOT_LIKE;
    NOT_LIKE_ESCAPE;
}

@parser::header {
package com.garnolor.xrdm.sql.parser;
}

@lexer::header {
package com.garnolor.xrdm.sql.parser;
}

@parser::members {
    private IRdmParseErrorReporter errorReporter;

    public void setErrorReporter(IRdmParseErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        errorReporter.reportError(tokenNames, e);
    }

    /**
     * No single-token insertion or deletion: a mismatch ends the parse.
     */
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    @Override
    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException {
        throw e;
    }
}

@lexer::members {
    private IRdmParseErrorReporter errorReporter;

    public void setErrorReporter(IRdmParseErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        errorReporter.reportError(tokenNames, e);
    }
}

@rulecatch {
    catch (RecognitionException re) {
        throw re;
    }
}

/** The whole input is one expression; the tree's root is the expression's own root. */
main
    : expr EOF!
    ;

/** Loosest first: OR, AND, NOT, predicates, + and -, * and /, unary sign. */
expr
    : andExpr (OR^ andExpr)*
    ;

andExpr
    : notExpr (AND^ notExpr)*
    ;

notExpr
    : NOT^ notExpr
    | predicate
    ;

predicate
    : (addExpr -> addExpr)
      ( relOp r=addExpr -> ^(relOp $predicate $r)
      | i=IS NULL -> ^(IS_NULL[$i] $predicate)
      | i=IS NOT NULL -> ^(IS_NOT_NULL[$i] $predicate)
      | l=LIKE p=addExpr
        ( ESCAPE s=STRING -> ^(LIKE_ESCAPE[$l] $predicate $p ESCAPE[$s])
        | -> ^(LIKE $predicate $p)
        )
      | n=NOT LIKE p=addExpr
        ( ESCAPE s=STRING -> ^(NOT_LIKE_ESCAPE[$n] $predicate $p ESCAPE[$s])
        | -> ^(NOT_LIKE[$n] $predicate $p)
        )
      | IN list -> ^(IN $predicate list)
      | n=NOT IN list -> ^($n ^(IN $predicate list))
      )?
    ;

relOp
    : EQ | NE | LT | LE | GT | GE
    ;

list
    : lp='(' expr (COMMA expr)* ')' -> ^(LIST[$lp] expr+)
    ;

addExpr
    : mulExpr (ADD_OP^ mulExpr)*
    ;

mulExpr
    : signExpr (MUL_OP^ signExpr)*
    ;

signExpr
    : ADD_OP^ signExpr
    | primary
    ;

/** A searched CASE keeps its branches as flat children: when, then, ..., else. */
primary
    : '('! expr ')'!
    | n=NAME '(' (expr (COMMA expr)*)? ')' -> ^(FUNCTION[$n] $n expr*)
    | NAME
    | QNAME
    | QUESTION
    | INTEGER
    | FLOAT
    | STRING
    | TRUE
    | FALSE
    | NULL
    | CASE^ ('when'! expr 'then'! expr)+ ('else'! expr)? 'end'!
    ;

AND : 'and' ;
CASE : 'case' ;
ESCAPE : 'escape' ;
FALSE : 'false' ;
IN : 'in' ;
IS : 'is' ;
LIKE : 'like' ;
NOT : 'not' ;
NULL : 'null' ;
OR : 'or' ;
TRUE : 'true' ;

EQ : '=' ;
NE : '<>' | '!=' ;
LE : '<=' ;
GE : '>=' ;
LT : '<' ;
GT : '>' ;
ADD_OP : '+' | '-' ;
MUL_OP : '*' | '/' ;
COMMA : ',' ;
/** An argument placeholder, compiled as a column named "?". */
QUESTION : '?' ;

INTEGER : DIGIT+ ;
FLOAT
    : DIGIT+ '.' DIGIT* EXPONENT?
    | '.' DIGIT+ EXPONENT?
    | DIGIT+ EXPONENT
    ;
/** Quotes included in the text; a quote inside is written twice. */
STRING : APOS (~'\'' | APOS APOS)* APOS ;
/** A letter, then letters, digits, '_' or '#', as names in the data layer. */
NAME : LETTER ID_CHAR* ;
/** A quoted column name; the compiler drops the two quotes. */
QNAME : '"' (~'"')+ '"' ;
WS : (BLANK | LINE_BREAK)+ { $channel = HIDDEN; } ;

fragment APOS : '\'' ;
fragment BLANK : ' ' | '\t' | '\f' ;
fragment DIGIT : '0'..'9' ;
fragment EXPONENT : 'e' ('+' | '-')? DIGIT+ ;
fragment ID_CHAR : LETTER | DIGIT | '_' | '#' ;
fragment LETTER : 'a'..'z' | '\u0001' ;
fragment LINE_BREAK : '\r' | '\n' ;
