package galrozo;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;

public class Expression implements Cloneable {
	private int mType = 0;
	private long mIntValue;
	private int mVariant;
	private ArrayList<Expression> mOps;

	/**
	 * Resolves every case node against the assumption smp, then canonicalizes the whole tree once
	 * at the end.
	 */
	public void instanciateCases(Expression smp) {
		instanciateCases_rec(smp);

		canonicalize_rec();
	}

	public boolean containsCase() {
		// 19: case node
		if (mType == 19)
			return true;

		if (mOps != null) {
			for (Expression item : mOps) {
				if (item.containsCase())
					return true;
			}
		}

		return false;
	}

	private void instanciateCases_rec(Expression smp) {
		// A node without operands cannot contain a case.
		if (mOps == null)
			return;

		// A case node takes its first value whose condition smp implies. "not condition and smp"
		// reducing to false means smp cannot hold without the condition. If no condition is
		// implied, the node is left unchanged.
		if (mType == 19) {
			Expression resultItem;

			resultItem = null;

			// operands come in pairs: value, condition
			for (int i = 0; i < mOps.size()/2; i++) {
				Expression item = mOps.get(2*i);
				
				// Only values up to the chosen pair are instantiated, and conditions never are.
				item.instanciateCases_rec(smp);

				Expression conditionItem = mOps.get(2*i+1);

				Expression instanciated = Expression.and(Expression.not(conditionItem), smp);
				instanciated.simplifyBoolean_rec();
				instanciated.canonicalize_rec();

				if (instanciated.isBooleanNode(false)) {
					resultItem = item;
					break;
				}
			}

			if (resultItem != null)
				setTo(resultItem);
		} else {
			for (Expression item : mOps) {
				item.instanciateCases_rec(smp);
			}
		}
	}

	private void simplifyBoolean_rec() {
		// 16: comparison, 17: and, 18: or
		if (mType == 16 && getAllVariables() == 0) {
			updateValues(null);
			setTo(Expression.bool(mIntValue != 0L));
			return;
		}

		// Only and/or children are simplified here. A comparison under any other node type stays
		// as it is.
		if (mType == 17 || mType == 18) {
			for (Expression item : mOps) {
				item.simplifyBoolean_rec();
			}
		}

		if (mType == 17 || mType == 18) {
			int size = mOps.size();
			for (int i = 0; i < size; i++) {
				Expression iItem = mOps.get(i);
				for (int j = i+1; j < size; j++) {
					Expression replacement = null;
					Expression jItem = mOps.get(j);
					// Only identical operands, or comparisons with the same left side, are merged.
					// A merge removes operand j, and operand i takes the result.
					if (areEqual(iItem, jItem))
						replacement = iItem;
					else if (iItem.mType == 16 && jItem.mType == 16) {
						Expression iLhsItem = iItem.mOps.get(0);
						Expression iRhsItem = iItem.mOps.get(1);
						Expression jLhsItem = jItem.mOps.get(0);
						Expression jRhsItem = jItem.mOps.get(1);

						if (areEqual(iLhsItem, jLhsItem)) {
							boolean isEqualItem = false;

							if (areEqual(iRhsItem, jRhsItem))
								isEqualItem = true;

							// The right sides also count as equal when both are variable-free and
							// evaluate to the same rational, even if written differently.
							if (iRhsItem.getAllVariables() == 0 && jRhsItem.getAllVariables() == 0) {
								iRhsItem.updateValues(null);
								jRhsItem.updateValues(null);

								if (iRhsItem.isRational() && jRhsItem.isRational()) {
									Rational iRational = iRhsItem.getRationalValue();
									Rational jRational = jRhsItem.getRationalValue();

									if (Rational.cmp(iRational, jRational) == 0)
										isEqualItem = true;
								}
							}

							if (isEqualItem) {
								// flags[k]: whether the comparison holds when lhs is below, equal to, above rhs
								boolean[] flags = new boolean[3];

								int iVariant = iItem.getNodeVariant();
								for (int i2 = 0; i2 < 3; i2++)
									flags[i2] = Utils.getCmpValue(iVariant, i2-1);

								int jVariant = jItem.getNodeVariant();
								if (mType == 17) {
									for (int j2 = 0; j2 < 3; j2++)
										flags[j2] &= Utils.getCmpValue(jVariant, j2-1);
								} else {
									for (int j2 = 0; j2 < 3; j2++)
										flags[j2] |= Utils.getCmpValue(jVariant, j2-1);
								}

								// Map the positions that still hold back to one operator:
								// below+equal is 4 (<=), equal+above 5 (>=), below+above 1 (!=),
								// below 2 (<), above 3 (>), equal 0 (=). For example, "x<2 &O x=2"
								// leaves below and equal, which gives x<=2.
								if (flags[0] && flags[1] && flags[2])
									replacement = Expression.bool(true);
								else if (flags[0] && flags[1])
									replacement = Expression.cmp(4, iLhsItem, iRhsItem);
								else if (flags[1] && flags[2])
									replacement = Expression.cmp(5, iLhsItem, iRhsItem);
								else if (flags[0] && flags[2])
									replacement = Expression.cmp(1, iLhsItem, iRhsItem);
								else if (flags[0])
									replacement = Expression.cmp(2, iLhsItem, iRhsItem);
								else if (flags[2])
									replacement = Expression.cmp(3, iLhsItem, iRhsItem);
								else if (flags[1])
									replacement = Expression.cmp(0, iLhsItem, iRhsItem);
								else
									replacement = Expression.bool(false);
							} else if (iRhsItem.getAllVariables() == 0 && jRhsItem.getAllVariables() == 0) {
								double iValue;
								double jValue;

								iValue = iRhsItem.getRealValue();
								jValue = jRhsItem.getRealValue();

								// Constants closer than 1e-8 that did not compare equal as
								// rationals are left unmerged.
								if (Math.abs(iValue-jValue) > 1e-8) {
									int iDirection;
									int jDirection;

									if (iValue < jValue) {
										iDirection = 1;
										jDirection = 3;
									} else {
										iDirection = 3;
										jDirection = 1;
									}

									// Five sample positions of lhs, in increasing order: below the
									// smaller constant, at it, between the two, at the larger,
									// above. Each comparison sees them as offsets from its own
									// constant, so with iValue < jValue comparison i gets -1..3
									// and comparison j gets -3..1.
									boolean[] flags = new boolean[5];

									int iVariant = iItem.getNodeVariant();
									for (int i2 = 0; i2 < 5; i2++)
										flags[i2] = Utils.getCmpValue(iVariant, i2-iDirection);

									int jVariant = jItem.getNodeVariant();
									if (mType == 17) {
										for (int j2 = 0; j2 < 5; j2++)
											flags[j2] &= Utils.getCmpValue(jVariant, j2-jDirection);
									} else {
										for (int j2 = 0; j2 < 5; j2++)
											flags[j2] |= Utils.getCmpValue(jVariant, j2-jDirection);
									}

									// Look for one comparison against the first constant that
									// holds at exactly the same five positions. For "x<1 &A x<3"
									// the flags are T,F,F,F,F and direction 2 matches, giving x<1.
									for (int direction = 0; direction < 6 && replacement == null; direction++ ) {
										int count = 0;
										for (int i2 = 0; i2 < 5; i2++) {
											if (flags[i2] == Utils.getCmpValue(direction, i2-iDirection))
												count++;
										}
										if (count == 5)
											replacement = Expression.cmp(direction, iLhsItem, iRhsItem);
									}

									// Otherwise try a comparison against the second constant. For
									// "x<1 &O x<3" the flags are T,T,T,F,F and direction 2 matches
									// here, giving x<3.
									for (int direction = 0; direction < 6 && replacement == null; direction++ ) {
										int count = 0;
										for (int j2 = 0; j2 < 5; j2++) {
											if (flags[j2] == Utils.getCmpValue(direction, j2-jDirection))
												count++;
										}
										if (count == 5)
											replacement = Expression.cmp(direction, jLhsItem, jRhsItem);
									}

									// If neither constant fits, only an all-false or all-true
									// pattern can still replace the pair. A mix such as "x<1 &O
									// x>3" (T,F,F,F,T) keeps both operands.
									if (replacement == null) {
										int count = 0;
										for (int k = 0; k < 5; k++) {
											if (flags[k])
												count++;
										}

										if (count == 0)
											replacement = Expression.bool(false);
										else if (count == 5)
											replacement = Expression.bool(true);
									}
								}
							}
						}
					}

					if (replacement != null) {
						mOps.remove(j);
						size--;

						if (replacement != iItem)
							iItem.setTo(replacement);

						// rescan from the item right after iItem (the loop increment adds one)
						j = i;
					}
				}
			}
		}

		// In an and, true operands drop out and a single false makes the whole node false. With no
		// operands left, the node becomes true.
		if (mType == 17) {
			int size = mOps.size();
			int i = 0;
			while (i < size) {
				Expression item = mOps.get(i);

				if (item.isBooleanNode(true)) {
					mOps.remove(i);
					size--;
				} else if (item.isBooleanNode(false)) {
					setTo(Expression.bool(false));
					return;
				} else {
					i++;
				}
			}

			if (size == 0)
				setTo(Expression.bool(true));
		}
		// Or follows the dual rule: false operands drop, one true wins, and an empty or becomes
		// false.
		if (mType == 18) {
			int size = mOps.size();
			int i = 0;
			while (i < size) {
				Expression item = mOps.get(i);

				if (item.isBooleanNode(false)) {
					mOps.remove(i);
					size--;
				} else if (item.isBooleanNode(true)) {
					setTo(Expression.bool(true));
					return;
				} else {
					i++;
				}
			}

			if (size == 0)
				setTo(Expression.bool(false));
		}
	}

	/**
	 * Reads one primary token: a number, a variable, a group, an '&' constant, a set literal or
	 * %(base,n). Returns null on a syntax error. In most error states the reader is reset to just
	 * before the character that failed.
	 */
	private static Expression iParseToken(Reader r) throws IOException {
		final int state_entry = 0;

		final int state_integer = 1;
		final int state_number = 2;
		final int state_parentheses = 3;
		final int state_brackets = 4;
		final int state_singleton = 5;
		final int state_setPair = 6;
		final int state_setPairClosing = 7;
		final int state_percent = 10;
		final int state_rootof_base = 12;
		final int state_rootof_close = 14;
		final int state_variable = 20;
		final int state_variableIndex = 21;

		final int state_done = 1000;
		final int state_error = -1;

		int state = state_entry;
		long value1 = 0;
		boolean sign = false;

		Expression targetExpression = null;

		int variableChar = 0;
		int c1 = 0;

		Expression lowerBound = null;
		Expression upperBound = null;
		Expression rootofBase = null;
		Expression rootofN = null;

		BigDecimal value2d = new BigDecimal(0);
		BigDecimal magnitude = new BigDecimal(1);

		while (state >= 0 && state < state_done) {
			// Spaces are skipped before every character, even between digits, so "1 2" reads as
			// 12.
			Utils.skipSpaces(r);
			// At most two characters, c and, after '&', c1, are read before a reset has to restore
			// them.
			r.mark(2);

			int c = r.read();

			switch (state) {
			case state_entry:
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '?' || c == '!' || c == '$') {
					state = state_variable;
					variableChar = c;
				} else if (c >= '0' && c <= '9') {
					state = state_integer;
					value1 = c-'0';
				} else if (c == '.') {
					state = state_number;

					value2d = new BigDecimal(0);
					magnitude = new BigDecimal(1);
				} else if (c == '(') {
					targetExpression = iParseCase(r);

					if (targetExpression == null)
						state = state_error;
					else
						state = state_parentheses;
				} else if (c == '[') {
					targetExpression = iParseCase(r);

					if (targetExpression == null)
						state = state_error;
					else
						state = state_brackets;
				} else if (c == '&') {
					// The character after '&' is read directly, so no space may come between them.
					c1 = r.read();

					if (c1 == '0') {
						targetExpression = Expression.emptySet();

						state = state_done;
					} else if (c1 == '-') {
						targetExpression = Expression.infinity(-1);

						state = state_done;
					} else if (c1 == '+') {
						targetExpression = Expression.infinity(1);

						state = state_done;
					} else if (c1 == 'U') {
						targetExpression = Expression.nan();

						state = state_done;
					} else if (c1 == 'T') {
						targetExpression = Expression.bool(true);

						state = state_done;
					} else if (c1 == 'F') {
						targetExpression = Expression.bool(false);

						state = state_done;
					} else if (c1 == '{' || c1 == ']' || c1 == '[') {
						lowerBound = iParseSum(r);

						if (lowerBound == null)
							state = state_error;
						else if (c1 == '{')
							state = state_singleton;
						else
							state = state_setPair;
					} else {
						r.reset();
						state = state_error;
					}
				} else if (c == '-' && !sign) {
					// Only one leading minus is accepted. A second one reaches the error branch.
					sign = true;
				} else if (c == '%') {
					state = state_percent;
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_integer:
				if (c >= '0' && c <= '9') {
					value1 = value1*10 + (c-'0');
				} else if (c == '.') {
					value2d = new BigDecimal(value1);
					magnitude = new BigDecimal(1);
					state = state_number;
				} else {
					r.reset();

					if (sign) {
						value1 = -value1;
						sign = false;
					}

					// A negative integer is built as neg(integer(n)) with n positive. The sign is
					// cleared so the final wrap below is not applied again.
					if (value1 < 0L)
						targetExpression = Expression.neg(Expression.integer(-value1));
					else
						targetExpression = Expression.integer(value1);

					state = state_done;
				}

				break;
			case state_number:
				if (c >= '0' && c <= '9') {
					// Each fraction digit divides magnitude by ten, which BigDecimal does exactly.
					// For ".25", magnitude goes 0.1, 0.01 and value2d goes 0.2, 0.25.
					magnitude = magnitude.divide(new BigDecimal(10));
					value2d = value2d.add(magnitude.multiply(new BigDecimal(c-'0')));
				} else {
					r.reset();

					if (sign) {
						value2d = value2d.negate();
						sign = false;
					}

					targetExpression = Expression.real(value2d, false);

					// magnitude is still 1 only when no digit followed the point, as in "3." or a
					// lone ".".
					if (magnitude.doubleValue() > 0.9)
						targetExpression.mVariant = 3;

					state = state_done;
				}

				break;
			case state_parentheses:
				if (c == ')') {
					// Parentheses are kept as a par node, while square brackets only group and add
					// no node.
					targetExpression = Expression.par(targetExpression);

					state = state_done;
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_brackets:
				if (c == ']') {
					state = state_done;
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_singleton:
				if (c != '&') {
					r.reset();
					state = state_error;
				} else if (r.read() != '}') {
					r.reset();
					state = state_error;
				} else {
					targetExpression = Expression.singleton(lowerBound);

					state = state_done;
				}

				break;
			case state_setPair:
				if (c == ',') {
					upperBound = iParseSum(r);

					if (upperBound == null)
						state = state_error;
					else
						state = state_setPairClosing;
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_setPairClosing:
				if (c != '&') {
					r.reset();
					state = state_error;
				} else {
					int c2 = r.read();

					if (c2 != ']' && c2 != '[') {
						r.reset();
						state = state_error;
					} else {
						// The interval type follows from the opening and closing brackets: "[ ]"
						// gives 2, "[ [" 3, "] ]" 4, "] [" 5.
						int type;
						if (c1 == '[') {
							if (c2 == ']')
								type = 2;
							else
								type = 3;
						} else {
							if (c2 == ']')
								type = 4;
							else
								type = 5;
						}

						targetExpression = Expression.interval(type, lowerBound, upperBound);

						state = state_done;
					}
				}

				break;
			case state_percent:
				if (c == '(') {
					targetExpression = iParseSum(r);

					if (targetExpression == null) {
						state = state_error;
					} else {
						rootofBase = targetExpression;

						if (rootofBase.hasNodeType(2))
							rootofBase.mVariant = 2;

						state = state_rootof_base;
					}
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_rootof_base:
				if (c == ',') {
					targetExpression = iParseSum(r);

					if (targetExpression == null) {
						state = state_error;
					} else {
						rootofN = targetExpression;

						state = state_rootof_close;
					}
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_rootof_close:
				if (c == ')') {
					state = state_done;

					if (rootofBase.mType == 2)
						rootofBase.mVariant = 2;

					targetExpression = Expression.rootof(rootofBase, rootofN);
				} else {
					r.reset();
					state = state_error;
				}

				break;
			case state_variable:
				if (c == '_') {
					// -1 marks that no index digit has been read yet, so a bare "_" is an error.
					value1 = -1;
					state = state_variableIndex;
				} else {
					r.reset();
					targetExpression = Expression.variable((char)variableChar);
					state = state_done;
				}

				break;
			case state_variableIndex:
				if (c >= '0' && c <= '9') {
					if (value1 < 0L)
						value1 = 0;

					value1 = value1*10 + (c-'0');
					state = state_variableIndex;
				} else {
					r.reset();

					if (value1 < 0L) {
						state = state_error;
					} else {
						targetExpression = Expression.variable((char)variableChar, (int)value1);
						state = state_done;
					}
				}

				break;
			default:
				state = state_error;

				break;
			}
		}

		// An error discards any partly built token.
		if (state < 0)
			targetExpression = null;

		// A pending minus on a non-numeric token wraps it in neg, so "-x" gives neg(x).
		if (targetExpression != null && sign) {
			targetExpression = Expression.neg(targetExpression);
			sign = false;
		}

		return targetExpression;
	}

	/**
	 * Top level: at most two cases joined by &=, &< or &>, which form an arrow node (20) with
	 * variant 0, 1 or 2.
	 */
	private static Expression iParseArrow(Reader r) throws IOException {
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;
		int direction = -1;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				switch (c) {
				case '=':
					direction = 0;
					break;
				case '<':
					direction = 1;
					break;
				case '>':
					direction = 2;
					break;
				// Unlike the lower levels, an '&' followed by any other character here fails the
				// whole parse instead of ending it.
				default:
					r.reset();
					state = -1;
					break;
				}

				if (state < 0)
					break;
			}

			targetExpression = iParseCase(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);

				if (children.size() == 2) {
					state = 1000;
					break;
				}
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(20, children);
				targetExpression.mVariant = direction;
			}
		}

		return targetExpression;
	}

	/**
	 * Every level from here down reads operands of the next level joined by a two-character "&X"
	 * separator. If the separator is absent, the reader is reset before it and the level ends. One
	 * operand is returned unwrapped, two or more become a node of this level's type, and a failed
	 * operand fails the level. Here "&C" builds a case node (19).
	 */
	private static Expression iParseCase(Reader r) throws IOException
	{
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != 'C') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseBoolSum(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(19, children);
			}
		}

		return targetExpression;
	}

	/**
	 * Operands joined by "&O" build an or node (18).
	 */
	private static Expression iParseBoolSum(Reader r) throws IOException
	{
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != 'O') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseBoolProduct(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(18, children);
			}
		}

		return targetExpression;
	}

	/**
	 * Operands joined by "&A" build an and node (17).
	 */
	private static Expression iParseBoolProduct(Reader r) throws IOException
	{
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != 'A') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseInSet(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(17, children);
			}
		}

		return targetExpression;
	}

	/**
	 * Takes at most two operands joined by "&I" into type 15. A third "&I" is left for the caller.
	 */
	private static Expression iParseInSet(Reader r) throws IOException
	{
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != 'I') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseCmp(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);

				if (children.size() == 2) {
					state = 1000;
				}
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(15, children);
			}
		}

		return targetExpression;
	}

	/**
	 * At most two set sums. The variant is the operator: = 0, != 1, < 2, > 3, <= 4, >= 5, ?= 6. In
	 * "a<b<c" parsing stops after b.
	 */
	private static Expression iParseCmp(Reader r) throws IOException {
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;
		int direction = -1;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c1 = r.read();
				int c2 = r.read();

				direction = -1;

				// single-character operators give back the second character read
				if (c1 == '=') {
					direction = 0;

					r.reset();
					c1 = r.read();
				}

				if (c1 == '!' && c2 == '=') {
					direction = 1;
				}

				if (c1 == '?' && c2 == '=') {
					direction = 6;
				}

				if (c1 == '<') {
					if (c2 == '=') {
						direction = 4;
					} else {
						direction = 2;

						r.reset();
						c1 = r.read();
					}
				}

				if (c1 == '>') {
					if (c2 == '=') {
						direction = 5;
					} else {
						direction = 3;

						r.reset();
						c1 = r.read();
					}
				}

				if (direction < 0) {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseSetSum(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);

				if (children.size() == 2) {
					state = 1000;
					break;
				}
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(16, children);
				targetExpression.mVariant = direction;
			}
		}

		return targetExpression;
	}

	/**
	 * Set products joined by "&|" build type 14.
	 */
	private static Expression iParseSetSum(Reader r) throws IOException {
		ArrayList<Expression> children = new ArrayList<Expression>();

		int state = 0;

		Expression targetExpression = null;

		while (state >= 0 && state < 1000) {
			if (children.size() > 0) {
				Utils.skipSpaces(r);
				r.mark(2);

				int c = r.read();

				if (c != '&') {
					r.reset();
					state = 1000;
					break;
				}

				c = r.read();
				if (c != '|') {
					r.reset();
					state = 1000;
					break;
				}
			}

			targetExpression = iParseSetProduct(r);

			if (targetExpression == null) {
				state = -1;
				break;
			} else {
				children.add(targetExpression);
			}
		}

		if (state < 0 || children.isEmpty()) {
			children.clear();

			targetExpression = null;
		} else {
			if (children.size() == 1) {
				children.clear();
			} else {
				targetExpression = new Expression(14, children);
			}
		}

		return targetExpression;
	}
}
