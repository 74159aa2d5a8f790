package com.milerel.kclientlibv50;

public class CMyTokenWithDelimiters {
	String input="";
	String remaining="";
	String delimiter=" ";
	boolean foundDelimiter=false;
	boolean isLastToken=false;
	boolean isExhausted=false;
	String groupStart="";
	String groupEnd="";

	public CMyTokenWithDelimiters(String inputArg){
		input=inputArg;
		remaining=inputArg;
	}

	/**
	 * Returns the next token split on the delimiter. A token starting with a quote, or with
	 * groupStart, is extended across delimiters until it is closed.
	 */
	String nextToken(){
		String token;
		int loc,i;
		String subString;

		token=remaining;
		if(isLastToken){
			isExhausted=true;
			remaining="";
			return token;
		}
		i=token.length();
		loc=token.indexOf(delimiter,0);
		if(loc==-1){
			isLastToken=true;
			isExhausted=true;
			remaining="";
			return token;
		}
		foundDelimiter=true;
		token=CUtil.StringLeft(token,loc);
		remaining=CUtil.StringRight(remaining,i-(loc+1));

		loc=remaining.indexOf(delimiter,0);
		if(loc==-1)
			isLastToken=true;

		//If the token starts with a ', then the token is extended up to a ' that is not followed by another '.
		subString=token.trim();
		// Triggers when the trimmed token opens a quote without closing it, or is a lone quote.
		if(CUtil.StringLeft(subString,1).equals("'")&&!(CUtil.StringRight(subString,1).equals("'")&&subString.length()!=1)){
			loc=remaining.indexOf('\'');
			while (loc>=0){
				loc++;
				if(!(CUtil.StringMid(remaining,loc,1).equals("'"))){
					token=token+delimiter+CUtil.StringLeft(remaining,loc);
					remaining=CUtil.StringMid(remaining,loc);
					//Go on after the delimiter that follows the closing quote; a quote that ends the text ends the tokens.
					isExhausted=remaining.equals("");
					if(remaining.startsWith(delimiter))
						remaining=CUtil.StringMid(remaining,delimiter.length());
					isLastToken=remaining.indexOf(delimiter,0)==-1;
					break;
				}
				loc=remaining.indexOf('\'',loc);
			}
		}

		//If the token starts with the group start but does not end with the group end, append tokens until the group end is reached.
		if((!groupStart.equals(""))&&(!groupEnd.equals(""))){
			if(CUtil.StringLeft(subString,groupStart.length()).equals(groupStart)&&!(CUtil.StringRight(subString,groupEnd.length()).equals(groupEnd)&&subString.length()!=groupStart.length())){
				do{
					// Gathers further tokens recursively until the joined token ends with
					// groupEnd, or the text ends.
					token=token+delimiter+nextToken();
				} while (!isExhausted&&!(CUtil.StringRight(token.trim(),groupEnd.length()).equals(groupEnd)));
			}
		}

		return token;
	}

	boolean hasMoreTokens(){
		if(isExhausted)
			return false;
		if(remaining.indexOf(delimiter,0)!=-1||isLastToken)	//Delimiter left, or marked as last token.
			return true;
		return false;
	}

	/**
	 * Recomputes isLastToken against what remains; empty remaining text counts as the last token.
	 */
	void setDelimiter(String string){
		delimiter=string;
		if(remaining.length()==0)
			isLastToken=true;
		else
			if(remaining.indexOf(delimiter,0)==-1)
				isLastToken=true;
			else
				isLastToken=false;
	}
}
