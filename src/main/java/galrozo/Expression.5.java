package galrozo;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

public class Expression implements Cloneable {
	private int mType = 0;
	private long mIntValue;
	private char mCharValue;
	private boolean mInverted;
	private int mVariant;
	private ArrayList<Expression> mOps;
	private int mCursorIndex;
	private int mAllowedTypes;

	private boolean insertOperator_rec(
		ExpressionCursor i_cursor, int i_operator, int i_variant, boolean i_inverted) {
		if (i_cursor == null) {
			return false;
		}
		int cursorPos = getCursorPos(i_cursor);
		boolean canInsertAtBeginning = (cursorPos == 1);
		boolean canInsertAtEnd = (cursorPos == 2);
		boolean canInsertAnywhere = false;
		switch (i_operator) {
			case 11:
			case 12:
			case 13:
			case 14:
			case 17:
			case 18:
			case 19:
				canInsertAnywhere = true;
				break;
			default:
				break;
		}
		if ((mOps != null) && (i_cursor.getChild() != null)) {
			Expression child = mOps.get(i_cursor.getIndex());
			int nbOfOps = mOps.size();

			if (canInsertAtEnd && (mType == i_operator) && canInsertAnywhere) {
				Expression item = variable('?');
				item.mInverted = i_inverted;
				item.mVariant = i_variant;
				item.mCursorIndex = 0;
				// An inverted operand is not appended for type 11. The last operand is replaced by
				// div(last, placeholder), so the inversion applies only to the new placeholder and
				// not to the whole product.
				if ((i_inverted) && (i_operator == 11)) {
					Expression finalAdd =
						div(mOps.get(nbOfOps - 1), item);
					mOps.get(nbOfOps - 1).setTo(finalAdd);
				} else {
					mOps.add(item);
				}
				return true;
			} else if (canInsertAtEnd && (mType < i_operator)) {
				Expression item = variable('?');
				item.mInverted = i_inverted;
				item.mCursorIndex = 0;
				ArrayList<Expression> newOps = new ArrayList<Expression>();
				// The inverted flag belongs to the new enclosing node, not to this node once it
				// becomes operand 0. It is cleared before this node joins newOps and put back
				// after setTo.
				boolean itemInverted = mInverted;
				mInverted = false;
				newOps.add(this);
				newOps.add(item);
				Expression newExpr = new Expression(i_operator, newOps);
				newExpr.mVariant = i_variant;
				setTo(newExpr);
				mInverted = itemInverted;
				return true;
			} else if (child.insertOperator_rec(i_cursor.getChild(), i_operator, i_variant, i_inverted)) {
				return true;
			} else {
				int childCursorPos = child.getCursorPos(i_cursor.getChild());
				if (i_cursor.getIndex() == (nbOfOps - 1)) {
					if ((childCursorPos == 2)) {
						// Typing the same bracket operator again at the end of the last operand
						// does not nest a new node. It toggles the variant between 2↔3 or 4↔5 and
						// parks the cursor at the end.
						if ((mType == 7) && (i_operator == 7)) {
							// Update the interval variant according to the inserted bound
							switch (mVariant) {
								case 2:
									if (i_variant == 2 || i_variant == 4) {
										mVariant = 3;
									}
									break;
								case 3:
									if (i_variant == 3 || i_variant == 5) {
										mVariant = 2;
									}
									break;
								case 4:
									if (i_variant == 2 || i_variant == 4) {
										mVariant = 5;
									}
									break;
								case 5:
									if (i_variant == 3 || i_variant == 5) {
										mVariant = 4;
									}
									break;
								default:
									break;
							}
							mCursorIndex = 1;
							return true;
						} else if ((mType == 6) && (i_operator == 6)) {
							mCursorIndex = 1;
							return true;
						}
					}
				}
				if ((i_cursor.getIndex() == 0)) {
					if ((childCursorPos == 2)) {
						if ((i_operator == 7) && (mType == 7)) {
							Expression op1 = mOps.get(1);
							op1.mCursorIndex = 0;
							return true;
						} else if ((i_operator == 16) && (mType == 16)) {
							mVariant = i_variant;
							Expression op1 = mOps.get(1);
							op1.mCursorIndex = 0;
							return true;
						}
					}
				}

				// A cursor at the start of the second operand with variant 0 maps variant 2 to 4
				// and 3 to 5. The cursor then moves to that operand's start.
				if ((i_cursor.getIndex() == 1) && (childCursorPos == 1) && (i_variant == 0)) {
					switch (mVariant) {
					case 2:
						mVariant = 4;
						break;
					case 3:
						mVariant = 5;
						break;
					default:
						break;
					}
					child.mCursorIndex = 0;
					return true;
				}

				// Repeating a type-12 operator at the end of a middle operand reuses the next
				// operand and sets its inverted flag, instead of inserting a new operand.
				if ((i_cursor.getIndex() < (nbOfOps - 1)) && (childCursorPos == 2)
					&& (mType == 12) && (i_operator == 12)) {
					Expression nextChild = mOps.get(i_cursor.getIndex() + 1);
					nextChild.mInverted = i_inverted;
					nextChild.mCursorIndex = 0;
					return true;
				}
				return false;
			}
		} else if (canInsertAtEnd
					&& ((i_operator == 12) || (i_operator == 11) || (i_operator == 8))
					&& (mType <= i_operator)
					&& hasType(1)) {
			Expression newExpr = null;
			if (i_operator == 12) {
				newExpr = add(this, variable('?'));
			}
			if (i_operator == 11) {
				newExpr = mul(this, variable('?'));
			}
			if (i_operator == 8) {
				newExpr = pow(this, variable('?'));
			}
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			newExpr.mOps.get(1).setInverted(i_inverted);
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			newExpr.mInverted = mInverted;
			setTo(newExpr);
			return true;
		} else if (canInsertAtBeginning && (i_operator == 12) && i_inverted) {
			Expression newExpr = null;
			Expression oldConstant;
			if (mType == 10) {
				oldConstant = getOp(0).clone();
				oldConstant.mCursorIndex = 0;
			} else {
				oldConstant = neg(this);
				oldConstant.mInverted = mInverted;
				oldConstant.getOp(0).mCursorIndex = 0;
			}
			newExpr = oldConstant;
			setTo(newExpr);
			return true;
		} else if (canInsertAtEnd && ((i_operator == 14) || (i_operator == 13))
					&& (mType < i_operator) && hasType(4)) {
			Expression newExpr = null;
			if (i_operator == 14) {
				newExpr = union(this, variable('?'));
			}
			if (i_operator == 13) {
				newExpr = inter(this, variable('?'));
			}
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			newExpr.mOps.get(1).setInverted(i_inverted);
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			newExpr.mInverted = mInverted;
			setTo(newExpr);
			return true;
		} else if (((i_operator == 17) || (i_operator == 18)) && (mType < i_operator)
				   && hasType(2)) {
			Expression newExpr = null;
			if (i_operator == 17) {
				newExpr = and(this, variable('?'));
			}
			if (i_operator == 18) {
				newExpr = or(this, variable('?'));
			}
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			newExpr.mOps.get(1).setInverted(i_inverted);
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			newExpr.mInverted = mInverted;
			setTo(newExpr);
			return true;
		} else if (canInsertAtEnd && (i_operator == 16) && (mType < i_operator)
				   && hasType(1) && ((mAllowedTypes & 2) != 0)) {
			Expression newExpr = cmp(i_variant, this, variable('?'));
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			setTo(newExpr);
			return true;
		} else if (canInsertAtEnd && (i_operator == 15) && (mType < i_operator)
				   && hasType(1) && ((mAllowedTypes & 2) != 0)) {
			Expression newExpr = inSet(this, variable('?'));
			if (newExpr == null) {
				return false;
			}
			newExpr.mVariant = i_variant;
			Expression variableExpr = newExpr.mOps.get(1);
			variableExpr.mCursorIndex = 0;
			setTo(newExpr);
			return true;
		} else if (canInsertAtBeginning && (mType == 4) && (mCharValue == '?')) {
			if (i_operator == 6) {
				Expression newExpr = par(variable('?'));
				Expression subExpr = newExpr.mOps.get(0);
				subExpr.mCursorIndex = 0;
				newExpr.mInverted = mInverted;
				setTo(newExpr);
				return true;
			} else if ((i_operator == 7) && ((mAllowedTypes & 4) != 0)) {
				Expression newExpr;
				if (i_variant == 1) {
					newExpr = singleton(variable('?'));
				} else {
					newExpr = interval(i_variant, variable('?'), variable('?'));
				}
				Expression subExpr = newExpr.mOps.get(0);
				subExpr.mCursorIndex = 0;

				setTo(newExpr);
				return true;
			}
		} else if (mType == 6 && i_operator == 6 && canInsertAtBeginning) {
			Expression child = mOps.get(0);
			child.mCursorIndex = 0;
			return true;
		} else if ((mType == 7) && (i_operator == 7)
				   && canInsertAtBeginning) {
			// Update the interval variant according to the inserted bound
			switch (mVariant) {
				case 2:
					if (i_variant == 4 || i_variant == 5) {
						mVariant = 4;
					}
					break;
				case 3:
					if (i_variant == 4 || i_variant == 5) {
						mVariant = 5;
					}
					break;
				case 4:
					if (i_variant == 2 || i_variant == 3) {
						mVariant = 2;
					}
					break;
				case 5:
					if (i_variant == 2 || i_variant == 3) {
						mVariant = 3;
					}
					break;
				default:
					break;
			}
			Expression op0 = mOps.get(0);
			op0.mCursorIndex = 0;
			return true;
		}
		return false;
	}

	public ExpressionCursor eraseChar(ExpressionCursor i_cursor, int i_direction) {
		return normalizeCursor(eraseChar_rec(i_cursor, i_direction));
	}

	/**
	 * The node's text is edited as a string and reparsed. The edit is kept only if the reparsed
	 * node prints back the same text and has node type 1, 2 or 4; otherwise null is returned and
	 * the node is left unchanged.
	 */
	private ExpressionCursor eraseChar_rec(ExpressionCursor i_cursor, int i_direction) {
		if (i_cursor == null) {
			return null;
		}
		if (i_direction == 0) {
			return null;
		}

		ExpressionCursor child = i_cursor.getChild();
		int index = i_cursor.getIndex();

		if ((mOps != null) && (child != null)) {
			Expression item = mOps.get(index);
			ExpressionCursor ec = item.eraseChar_rec(child, i_direction);
			if (ec == null) {
				return null;
			} else {
				return new ExpressionCursor(ec, index);
			}
		} else {
			String expressionStr = null;
			boolean isLeaf = true;
			// Only node types 1, 2 and 4 have editable text. A '?' placeholder is marked as a
			// leaf, so erasing its only character fails instead of producing another '?'.
			switch (mType) {
				case 1:
				case 2:
					expressionStr = toDisplayString(false);
					isLeaf = false;
					break;
				case 4:
					expressionStr = Character.toString(mCharValue);
					if (mCharValue == '?') {
						isLeaf = true;
					} else {
						isLeaf = false;
					}
					break;
				default:
					expressionStr = null;
					break;
			}
			if ((expressionStr == null) || (expressionStr.length() == 0)) {
				return null;
			}
			int exprStrLength = expressionStr.length();

			String newExpressionStr = null;
			// Erase the character before the cursor
			if (i_direction == 1) {
				// For example, text "123" with the cursor at index 2 and direction 1 gives "13"
				// with the cursor at 1. Direction 2 at index 1 also gives "13" at 1.
				if (index == 0) {
					return null;
				} else {
					newExpressionStr = expressionStr.substring(0, index - 1);
					if (index < exprStrLength) {
						newExpressionStr +=
							expressionStr.substring(index);
					}
					index = index - 1;
				}
			}
			// Erase the character after the cursor
			if (i_direction == 2) {
				if (index == exprStrLength) {
					return null;
				} else {
					newExpressionStr = expressionStr.substring(0, index);
					if (index + 1 < exprStrLength) {
						newExpressionStr += expressionStr.substring(index + 1);
					}
				}
			}
			boolean defaultToQuestionMark = false;
			// Erasing the last character of a non-placeholder node turns it into '?' with the
			// cursor at 0. The round-trip check is skipped for this case.
			if ((newExpressionStr == null) || (newExpressionStr.length() == 0)) {
				if (isLeaf) {
					return null;
				}
				newExpressionStr = "?";
				defaultToQuestionMark = true;
				index = 0;
			}
			Expression newExpr = parse(new StringReader(newExpressionStr));
			if (newExpr == null) {
				return null;
			}
			String newExpectedExpressionStr = newExpr.toDisplayString(false);
			if (defaultToQuestionMark ||
				(newExpressionStr.equals(newExpectedExpressionStr))) {
				int newExprType = newExpr.getNodeType();
				newExpr.setInverted(mInverted);
				if ((newExprType == 1) ||
					(newExprType == 2) ||
					(newExprType == 4)) {
					setTo(newExpr);
					return new ExpressionCursor(null, index);
				}
			}
			return null;
		}
	}
	public ExpressionCursor eraseOperand(ExpressionCursor i_cursor, int i_direction) {
		if (eraseOperand_rec(i_cursor, i_direction) == false) {
			return null;
		}
		canonicalize_rec();
		return normalizeCursor(restoreCursor_rec());
	}

	private boolean eraseOperand_rec(ExpressionCursor i_cursor, int i_direction) {
		if (i_cursor == null) {
			return false;
		}
		if (i_direction == 0) {
			return false;
		}
		int index = i_cursor.getIndex();

		if ((mOps != null) && (i_cursor.getChild() != null)) {
			if (mOps.get(index).eraseOperand_rec(i_cursor.getChild(), i_direction)) {
				return true;
			} else {
				// Operands are removed only when the cursor sits directly in one of this node's
				// operands, not deeper.
				if (i_cursor.getChild().getChild() != null) {
					return false;
				}
				int nbOfOps = mOps.size();
				if (nbOfOps == 1) {
					return false;
				}
				switch (mType) {
					case 7:
					case 8:
					case 15:
					case 16:
						// For types 7, 8, 15 and 16, only the second operand can be erased. The
						// node collapses to its first operand with the cursor at that operand's
						// end.
						if (index == 1) {
							setTo(mOps.get(0));
							saveCursor(getCursorAt(2));
							return true;
						} else {
							return false;
						}
					default:
						if (index == 0) {
							// The first operand cannot be erased while the second is inverted,
							// because the inverted operand would become the first one.
							if (mOps.get(1).mInverted) {
								return false;
							}
						}
						Expression opToCursorize = null;
						int targetedSide = 0;
						// Direction 1 puts the cursor at the end of the previous operand, or at
						// the start of the next one when erasing operand 0. Direction 2 prefers
						// the start of the next operand.
						if (i_direction == 1) {
							if (index == 0) {
								opToCursorize = mOps.get(index + 1);
								targetedSide = 1;
							} else {
								opToCursorize = mOps.get(index - 1);
								targetedSide = 2;
							}
						}
						if (i_direction == 2) {
							if (index + 1 < mOps.size()) {
								opToCursorize = mOps.get(index + 1);
								targetedSide = 1;
							} else {
								opToCursorize = mOps.get(index - 1);
								targetedSide = 2;
							}
						}
						if (opToCursorize == null) {
							return false;
						} else {
							opToCursorize.saveCursor(opToCursorize.getCursorAt(targetedSide));
							mOps.remove(index);
							return true;
						}
				}
			}
		} else {
			// A leaf other than '?' becomes '?' and keeps its inverted flag. A '?' itself cannot
			// be erased.
			if ((mType == 4) && (mCharValue == '?')) {
				return false;
			} else {
				boolean inverted = mInverted;
				setTo(variable('?'));
				mInverted = inverted;
				mCursorIndex = 0;
				return true;
			}
		}
	}

	public void saveCursor(ExpressionCursor i_cursor) {
		if (i_cursor == null) {
			return;
		}
		if ((mOps != null) && (i_cursor.getChild() != null)) {
			mOps.get(i_cursor.getIndex()).saveCursor(i_cursor.getChild());
		} else {
			mCursorIndex = i_cursor.getIndex();
		}
	}

	public ExpressionCursor restoreCursor() {
		return normalizeCursor(restoreCursor_rec());
	}

	/**
	 * Returns the first saved cursor in depth-first, left-to-right order. It resets that index to
	 * -1, so each saved cursor is returned only once.
	 */
	private ExpressionCursor restoreCursor_rec() {
		if (mOps != null) {
			for (int i = 0; i < mOps.size(); i++) {
				Expression item = mOps.get(i);
				ExpressionCursor cursor = item.restoreCursor_rec();
				if (cursor != null) {
					return new ExpressionCursor(cursor, i);
				}
			}
		}
		if (mCursorIndex < 0) {
			return null;
		}
		ExpressionCursor cursor = new ExpressionCursor(null, mCursorIndex);
		mCursorIndex = -1;
		return cursor;
	}

	public int getCursorPos(ExpressionCursor i_cursor) {
		if (i_cursor == null) {
			return 0;
		}

		int cursorRange = getCursorRange();

		if ((mOps != null) && (i_cursor.getChild() != null)) {
			// When getCursorRange is non-negative, a cursor that reaches into children counts as
			// inside the node (0). Otherwise the child's start or end position is only reported if
			// that child is the first or last operand.
			if (cursorRange >= 0) {
				return 0;
			} else {
				int cursorIndex = i_cursor.getIndex();
				Expression item = mOps.get(cursorIndex);
				int cp = item.getCursorPos(i_cursor.getChild());
				if ((cp == 1) && (cursorIndex > 0)) {
					cp = 0;
				}
				if ((cp == 2) && (cursorIndex < (mOps.size() - 1))) {
					cp = 0;
				}
				return cp;
			}
		} else {
			int cursorIndex = i_cursor.getIndex();
			if (cursorIndex == 0) {
				return 1;
			} else if (cursorIndex == cursorRange) {
				return 2;
			}
			return 0;
		}
	}

	/**
	 * Peeks at up to 200 characters without consuming them. The reader must support mark and
	 * reset, and an exhausted reader yields "<EOF>".
	 */
	private static String iReaderContents(Reader i_reader) throws IOException {
		char[] buffer = new char[200];
		i_reader.mark(200);
		int nbOfChars = i_reader.read(buffer, 0, 200);
		i_reader.reset();
		if (nbOfChars < 0) {
			return new String("<EOF>");
		} else {
			return new String(buffer, 0, nbOfChars);
		}
	}

	public void canonicalize() {
		canonicalize_rec();
		simplifyCase_rec();
	}

	public void removeParentheses() {
		removeParentheses_rec();
		canonicalize_rec();
	}

	public void simplifyBoolean() {
		simplifyBoolean_rec();
		canonicalize_rec();
	}

	/**
	 * Children are canonicalized first. Each rule below assumes its operands are already in
	 * canonical form.
	 */
	private void canonicalize_rec() {
		if (mOps != null) {
			for (Expression item : mOps) {
				item.canonicalize_rec();
			}
		}

		if (hasNodeType(1)) {
			// A negative integer becomes a type-10 node around its absolute value; for example, -5
			// becomes type 10 over 5.
			if (mIntValue < 0) {
				mType = 10;
				mOps = new ArrayList<Expression>();
				Expression value = integer(-mIntValue);
				mOps.add(value);
				return;
			}
		}
		if (hasNodeType(6)) {
			Expression sub = getOp(0);
			if (sub.hasNodeType(6) || sub.hasNodeType(17) || sub.hasNodeType(18) || sub.hasNodeType(16)) {
				boolean savedInverted = mInverted;
				int savedCursorIndex = mCursorIndex;
				setTo(sub);
				mCursorIndex = savedCursorIndex;
				mInverted = savedInverted;
				return;
			}
		}

		if ((hasNodeType(12) || hasNodeType(11)) && hasNOps(1)) {
			Expression only = getOp(0);
			boolean savedInverted = mInverted;
			setTo(only);
			mInverted = savedInverted;
			return;
		}
		// A two-operand type-11 node with an inverted second operand is the shape built by the div
		// branch of insertOperator_rec. It is left as is and not flattened.
		if (hasNodeType(11) && hasNOps(2) && getOp(1).isInverted()) {
			return;
		}

		if (hasNodeType(10)) {
			Expression content = mOps.get(0);
			if (content.hasNodeType(12) || content.hasNodeType(11)) {
				Expression newExpr = par(content);

				mOps.set(0, newExpr);
			}
			return;
		}

		if (hasNodeType(12)) {
			// Nested type-12 nodes are spliced into this one, so [a, (b, c), d] becomes [a, b, c,
			// d]. The index skips past the spliced operands. An inverted nested node is
			// parenthesized instead, with the inversion moved onto the parentheses.
			for (int i = 0; i < mOps.size(); ) {
				Expression item = mOps.get(i);
				if (item.hasNodeType(12)) {
					if (item.mInverted) {
						item.mInverted = false;
						Expression newItem = par(item);
						newItem.mInverted = true;
						mOps.set(i, newItem);
						i++;
					} else {
						mOps.remove(i);
						mOps.addAll(i, item.mOps);
						i += item.mOps.size();
					}
				} else {
					i++;
				}
			}
		}

		if (hasNodeType(11)) {
			for (int i = 0; i < mOps.size(); ) {
				Expression item = mOps.get(i);
				if (item.hasNodeType(12)) {
					Expression newItem = par(item);
					mOps.set(i, newItem);
					i++;
				} else if (item.hasNodeType(11)) {
					if (item.hasNOps(2) && item.getOp(1).isInverted()) {
						i++;
					} else {
						mOps.remove(i);
						mOps.addAll(i, item.mOps);
						i += item.mOps.size();
					}
				} else {
					i++;
				}
			}
		}

		if (hasNodeType(17) || hasNodeType(18) || hasNodeType(14) || hasNodeType(13)) {
			if (mOps.size() == 1) {
				Expression only = getOp(0);
				int savedCursorIndex = mCursorIndex;
				setTo(only);
				mCursorIndex = savedCursorIndex;
				return;
			} else {
				for (int i = 0; i < mOps.size();) {
					Expression item = mOps.get(i);
					if (!item.hasNodeType(mType)) {
						i++;
					} else {
						mOps.remove(i);
						mOps.addAll(i, item.mOps);
						i += item.mOps.size();
					}
				}
			}
		}

		if (hasNodeType(17)) {
			// Distributes over the first type-18 operand. For example, a, (b or c), d becomes (a,
			// b, d) or (a, c, d). Clones keep the alternatives from sharing nodes.
			int alternativeOpIndex = -1;
			for (int i = 0, l = mOps.size(); i < l; i++) {
				Expression child = getOp(i);
				if (child.hasNodeType(18)) {
					alternativeOpIndex = i;
					break;
				}
			}
			if (alternativeOpIndex >= 0) {
				Expression alternativeOp = getOp(alternativeOpIndex);
				int nbOfAlternatives = alternativeOp.getNOps();
				ArrayList<Expression> newOr = new ArrayList<Expression>();
				for (int i = 0; i < nbOfAlternatives; i++) {
					Expression copy = clone();
					Expression alternative = alternativeOp.getOp(i).clone();
					copy.mOps.set(alternativeOpIndex, alternative);
					newOr.add(copy);
				}
				setTo(new Expression(18, newOr));
			}
		}

		if (hasNodeType(8)) {
			Expression content = getOp(0);
			int type = content.getNodeType();
			// The first operand of a type-8 node is parenthesized unless it is a node of type 1,
			// 2, 4 or 6.
			if ((type != 1) && (type != 2) && (type != 4) && (type != 6)) {
				content = par(content);
				mOps.set(0, content);
			}
			return;
		}

	}

	private void simplifyCase_rec() {
		if (mType == 20) {
			for (Expression item : mOps) {
				item.simplifyCase_rec();
			}
			return;
		} else if (!containsCase()) {
			return;
		}

		ArrayList<Expression> cases = getCasesConditions();
		ArrayList<Expression> newCasesExpr = new ArrayList<Expression>();
		Expression newCaseExprAlreadyMet = bool(false);
		ArrayList<Expression> casesBasicCasesConditionProj = new ArrayList<Expression>();

		// A case condition already covered by earlier ones (condition and not-met simplifies to
		// false) is skipped. newCasesExpr holds (expression, condition) pairs, and equivalent
		// expressions get their conditions merged with or.
		for (Expression item : cases) {
			Expression item2Meet = and(item, not(newCaseExprAlreadyMet));
			item2Meet.simplifyBoolean();
			if (item2Meet.isBooleanNode(false)) {
				continue;
			}

			newCaseExprAlreadyMet = or(newCaseExprAlreadyMet, item);
			newCaseExprAlreadyMet.simplifyBoolean();

			Expression newCaseExpr = clone();
			newCaseExpr.instanciateCases(item);
			boolean foundExisting = false;
			for (int i = 0; i < newCasesExpr.size();) {
				if (areEquivalent(newCasesExpr.get(i), newCaseExpr)) {
					foundExisting = true;
					newCasesExpr.get(i + 1).setTo(or(newCasesExpr.get(i + 1), item));
					newCasesExpr.get(i + 1).simplifyBoolean();
					break;
				}
				i = i + 2;
			}
			if (!foundExisting) {
				newCasesExpr.add(newCaseExpr);
				newCasesExpr.add(item);
				// If any distinct case expression is not of type 2, the projection is dropped and
				// a type-19 node is built from the pairs instead.
				if (!newCaseExpr.hasType(2)) {
					casesBasicCasesConditionProj = null;
				}
				if (casesBasicCasesConditionProj != null) {
					casesBasicCasesConditionProj.add(and(newCaseExpr, item));
				}
			}
		}

		if (casesBasicCasesConditionProj != null) {
			if (casesBasicCasesConditionProj.size() == 1) {
				setTo(casesBasicCasesConditionProj.get(0));
			} else {
				setTo(new Expression(18, casesBasicCasesConditionProj));
			}
			return;
		}

		// When the first condition simplifies to true, only one case remains and its expression
		// replaces the node.
		if ((newCasesExpr.size() < 2) || !newCasesExpr.get(1).isBooleanNode(true)) {
			setTo(new Expression(19, newCasesExpr));
		} else {
			setTo(newCasesExpr.get(0));
		}
	}

	private void removeParentheses_rec() {
		if (mOps != null) {
			for (Expression item : mOps) {
				item.removeParentheses_rec();
			}
		}
		boolean inverted = mInverted;
		if (hasNodeType(6)) {
			setTo(getOp(0));
		}
		mInverted = inverted;
	}

	public ArrayList<Expression> getCasesConditions() {
		return getCasesConditions_rec();
	}

	/**
	 * With no operands the result is [true]. Type-19 operands are read as (expression, condition)
	 * pairs, and an odd trailing operand is ignored.
	 */
	private ArrayList<Expression> getCasesConditions_rec() {
		ArrayList<Expression> conditions = new ArrayList<Expression>();
		conditions.add(bool(true));
		if (mOps == null) {
			return conditions;
		}

		if (mType == 19) {
			int casesCount = mOps.size() / 2;
			conditions.clear();
			for (int j = 0; j < casesCount; j++) {
				ArrayList<Expression> subConditions = mOps.get(2 * j).getCasesConditions_rec();
				Expression result = mOps.get(2 * j + 1);

				for (Expression item2 : subConditions) {
					Expression item2Result = and(item2, result);
					item2Result.simplifyBoolean();
					if (item2Result.isBooleanNode(false)) {
						continue;
					}
					conditions.add(item2Result);
				}
			}
		} else {
			// Combine the case conditions of every operand
			for (Expression item : mOps) {
				ArrayList<Expression> subConditions = item.getCasesConditions_rec();
				ArrayList<Expression> oldConditions = conditions;
				conditions = new ArrayList<Expression>();

				for (Expression item2 : oldConditions) {
					for (Expression item3 : subConditions) {
						Expression itemProduct =
							and(item2, item3);
						itemProduct.simplifyBoolean();
						if (itemProduct.isBooleanNode(false)) {
							continue;
						}
						conditions.add(itemProduct);
					}
				}
			}
		}

		return conditions;
	}
}
