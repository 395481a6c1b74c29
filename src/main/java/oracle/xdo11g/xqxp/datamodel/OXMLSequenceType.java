/*
 * Models an XQuery sequence type as a bitmask of permitted item kinds (pattern), a bitmask of
 * permitted item counts (occur), and an optional node name, type name, resolved schema component
 * and nillability. Factory methods build instances from QNames, schema components or live DOM
 * nodes, and return shared cached instances for built-in atomic types, item(), node() and
 * anyAtomicType where they can. Type tests first check that one mask is a subset of the other, and
 * only then compare names, nillability and schema derivation. The static variant answers 0
 * (always), 1 (never) or 2 (decidable only at run time), and instanceOf builds on it. Static
 * constants are initialized in textual order, so arrays that list other constants must stay below
 * them.
 */
package oracle.xdo11g.xqxp.datamodel;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XSDAny;
import oracle.xdo11g.parser.schema.XSDAttribute;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.schema.XSDTypeConstants;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.functions.builtIns.FNUtil;

/**
 * Type resolution is lazy: setType, isSchemaValid and the isOf tests may set typeNode and OR bits
 * into pattern on the instance they are called on, including the shared constants. After
 * construction, this class only ever adds pattern bits and never clears them.
 */
public class OXMLSequenceType implements OXMLConstants, XSDTypeConstants,
		FSType {

	/**
	 * Name test for element, attribute or processing-instruction types; matchQName treats it as a
	 * pattern in which * as namespace or local part matches anything.
	 */
	QName nodeName = null;
	/**
	 * Declared type name; initNodeType replaces xs:untyped and xs:untypedAtomic with the
	 * FSTypeUtil instances, so toString can compare them by identity.
	 */
	QName typeName = null;
	/**
	 * Item-kind mask: bits 0 to 22 are atomic type ids, bit 30 (0x40000000) marks a value type,
	 * and the bits in NODE_WINDOW mark node kinds as assigned by setNodeType. A type counts as
	 * narrower when its pattern is a subset of the other's.
	 */
	int pattern;
	/**
	 * Resolved schema component: a simple or complex type, or for schema tests an element
	 * declaration; getTypeNode(XSDNode) reduces a declaration to its type before comparisons.
	 */
	XSDNode typeNode = null;
	/**
	 * Compared for equality by the type tests, except that the static test lets a nillable type
	 * match a generic node() target.
	 */
	boolean nillable = false;
	/**
	 * Allowed-count mask taken from Occurs: bit 0 allows zero items, bit 1 exactly one, bit 2 more
	 * than one, so ZERO_OR_MORE is 7 and ONE_OR_MORE is 6. A count passes when these bits are a
	 * subset of the target's.
	 */
	int occur;
	/**
	 * Bit set of SCHEMA_TEST and COMPLEX_TYPE; createSequenceType does not copy it, so copies
	 * start with no flags.
	 */
	int flag;

	/**
	 * EMPTY_FLAG adds nothing; SCHEMA_TEST makes getType look up the element declaration named by
	 * nodeName; setType sets COMPLEX_TYPE whenever the resolved node is not a simple type,
	 * including when nothing resolved.
	 */
	public static int EMPTY_FLAG = 0;
	public static int SCHEMA_TEST = 1;
	public static int COMPLEX_TYPE = 2;

	/**
	 * NODE_WINDOW covers bits 23 to 29 and 31, every bit except the value flag and the atomic ids;
	 * ATOMIC_WINDOW is the value flag plus all 23 atomic ids; ITEM_WINDOW is every bit. Exact
	 * equality with these identifies anyAtomicType, item() and, together with ALL_ATOMIC_SET,
	 * node().
	 */
	static int NODE_WINDOW = 0xbf800000;
	static int ALL_ATOMIC_SET = 0x7fffff;
	static int ATOMIC_WINDOW = 0x407fffff;
	static int ITEM_WINDOW = 0xffffffff;

	/**
	 * Leaves occur and flag at zero; each factory that returns a new instance sets occur
	 * afterwards.
	 */
	protected OXMLSequenceType() {
		pattern = 0;
	}

	/**
	 * Passes no schema, so only built-in names resolve; any other name leaves typeNode null.
	 */
	public static OXMLSequenceType createValueType(QName _typeName, int occur) {
		return createValueType(_typeName, occur, null);
	}

	/**
	 * Returns the shared constant when type is the very built-in instance for its primitive id;
	 * that lookup needs occur 1 to 4, since the row is occur - 1. Any other simple type gets a
	 * fresh instance carrying its atomic bits plus the value flag. Example: occur 2 with the
	 * built-in type for id 9 returns constantTypes[1][9], the same object as getConstantType(2,
	 * 9).
	 */
	static OXMLSequenceType createValueType(XSDSimpleType type, int occur) {
		int typeId = getPrimitiveId(type);
		if (type == XSDSimpleType.getBuiltInType(typeId))
			return constantTypes[(occur - 1)][typeId];
		OXMLSequenceType ret = new OXMLSequenceType();
		ret.occur = Occurs[occur];
		ret.setType(type);
		ret.typeName = type.getQName();
		ret.setValueFlag();
		return ret;
	}

	/**
	 * xs:anySimpleType and xs:anyAtomicType both map to the shared anyAtomicType constants, and
	 * other built-in names map to the cached value types; anything else gets a new instance
	 * resolved against owner.
	 */
	public static OXMLSequenceType createValueType(QName _typeName, int occur,
			XMLSchema owner) {
		if (("http://www.w3.org/2001/XMLSchema".equals(_typeName.getNamespaceURI()))
				&& ((_typeName.getLocalPart().equals(XSDTypeConstants.ANY_SIMPLE)) || (_typeName
						.getLocalPart().equals("anyAtomicType")))) {
			return createAnyAtomicType(occur);
		}
		int i = XSDSimpleType.getTypeId(_typeName);
		// occur 0 (EMPTY) has no cached row, so even a built-in name gets a fresh instance with
		// Occurs[0], which allows only zero items.
		if ((i >= 0) && (occur > 0))
			return constantTypes[(occur - 1)][i];
		OXMLSequenceType ret = new OXMLSequenceType();
		ret.typeName = _typeName;
		ret.occur = Occurs[occur];
		// Looks the name up among the built-ins first and then in owner; an unresolved name leaves
		// typeNode null and sets COMPLEX_TYPE.
		ret.setType(owner);
		ret.setValueFlag();
		return ret;
	}

	public static OXMLSequenceType createNodeType(QName _nodeName,
			QName _typeName, int nodeType, boolean nillable, int occur,
			boolean isStaticType) throws XQException {
		return createNodeType(_nodeName, _typeName, nodeType, nillable, occur,
				null, isStaticType, false);
	}

	public static OXMLSequenceType createNodeType(QName _nodeName,
			QName _typeName, int nodeType, boolean nillable, int occur)
			throws XQException {
		return createNodeType(_nodeName, _typeName, nodeType, nillable, occur,
				false);
	}

	/**
	 * Same initialization as the other node factories, but the instance is an
	 * OXMLSequenceTypeAllowChildren and is never a schema test.
	 */
	public static OXMLSequenceType createNodeTypeAllowChildren(QName _nodeName,
			QName _typeName, int nodeType, boolean nillable, int occur)
			throws XQException {
		OXMLSequenceTypeAllowChildren ret = new OXMLSequenceTypeAllowChildren();
		initNodeType(ret, _nodeName, _typeName, nodeType, nillable, occur,
				null, false, EMPTY_FLAG);
		return ret;
	}

	/**
	 * Builds a type from a schema component. Element declarations and wildcards fold their
	 * minOccurs/maxOccurs into occur through FSTypeUtil.calculateQuantifier, and attributes fold
	 * in required (EXACTLY_ONE) or optional (ZERO_OR_ONE). Type components get only their type
	 * bits, with no node kind and no value flag. XSD kinds 5, 6 and 8 throw, and any unlisted kind
	 * leaves pattern at 0.
	 */
	static OXMLSequenceType createNodeType(XSDNode node, int occur)
			throws XQException {
		OXMLSequenceType ret = new OXMLSequenceType();
		int tp = node.getNodeType();
		int flagOccur = occur;
		switch (tp) {
		// Element declaration: the element kind, name, nillability and declared type are copied;
		// setType then adds the type's atomic bits or COMPLEX_TYPE.
		case 3:
			XSDElement xsdEle = (XSDElement) node;
			flagOccur = FSTypeUtil.calculateQuantifier(flagOccur,
					calculateOccurs(xsdEle.getMinOccurs(), xsdEle
							.getMaxOccurs()), 2);
			ret.setNodeType(1);
			ret.nodeName = xsdEle.getQName();
			ret.nillable = xsdEle.isNillable();
			XSDNode type = xsdEle.getType();
			ret.typeName = type.getQName();
			ret.setType(type);
			break;
		case 4:
			XSDAttribute attr = (XSDAttribute) node;
			flagOccur = FSTypeUtil.calculateQuantifier(flagOccur,
					attr.isRequired() ? 1 : 2, 2);
			ret.setNodeType(2);
			ret.nodeName = attr.getQName();
			type = attr.getType();
			ret.typeName = type.getQName();
			ret.setType(type);
			break;
		case 1:
		case 2:
			ret.typeName = node.getQName();
			ret.setType(node);
			break;
		// Wildcards: kind 0 becomes an element type and kind 7 an attribute type; no node name is
		// set, so any name passes the name test.
		case 7:
		case 0:
			XSDAny any = (XSDAny) node;
			if (tp == 0)
				ret.setNodeType(1);
			else
				ret.setNodeType(2);
			flagOccur = FSTypeUtil.calculateQuantifier(flagOccur,
					calculateOccurs(any.getMinOccurs(), any.getMaxOccurs()), 2);

			// With processContents skip the type becomes xs:untyped for elements and
			// xs:untypedAtomic for attributes, resolved among built-ins only; otherwise every
			// atomic bit is set and no type name is recorded.
			if (any.getProcessContents().equals("skip")) {
				QName qname;
				if (tp == 0)
					qname = FSTypeUtil.UNTYPED_QNAME;
				else
					qname = FSTypeUtil.UNTYPED_ATOMIC_QNAME;
				ret.typeName = qname;
				ret.setType();
			} else {
				ret.pattern |= ALL_ATOMIC_SET;
			}
			break;
		case 5:
		case 6:
		case 8:
			throw new XQException("XSD node type error");
		default:
			break;
		}
		// flagOccur is still a quantifier constant (0 to 4) up to here and is turned into the mask
		// only at the end.
		ret.occur = Occurs[flagOccur];
		return ret;
	}

	/**
	 * Maps XSD minOccurs/maxOccurs to a quantifier constant. min 0 gives ZERO_OR_ONE when max is
	 * 1, otherwise ZERO_OR_MORE; min 1 gives EXACTLY_ONE or ONE_OR_MORE; any other min gives
	 * ONE_OR_MORE. Example: min 0, max 5 gives 4; min 2, max 2 gives 3.
	 */
	private static int calculateOccurs(int minOccur, int maxOccur) {
		int occurs = 4;
		if (minOccur == 0)
			occurs = maxOccur == 1 ? 2 : 4;
		else if (minOccur == 1)
			occurs = maxOccur == 1 ? 1 : 3;
		else
			occurs = 3;
		return occurs;
	}

	/**
	 * Derives the exact type of one DOM node, always EXACTLY_ONE. A document or fragment whose
	 * single element child is found is described by that element's name and type, with the
	 * document bit set but not 0x80000000, which getNodeType reports as 92. Without such a child
	 * it is a bare document kind.
	 */
	public static OXMLSequenceType createNodeType(XMLNode node)
			throws XQException {
		int nodeType = node.getNodeType();
		OXMLSequenceType ret = new OXMLSequenceType();
		ret.occur = Occurs[1];
		if (nodeType == 11) {
			node = (XMLNode) FNUtil.getOnlyElementChild(node);
			if (node != null) {
				ret.setNodeType(nodeType, true);
				nodeType = node.getNodeType();
			} else
				ret.setNodeType(nodeType);
		} else if (nodeType == 9) {
			node = (XMLNode) ((XMLDocument) node).getDocumentElement();
			if (node != null) {
				ret.setNodeType(nodeType, true);
				nodeType = node.getNodeType();
			} else
				ret.setNodeType(nodeType);
		} else {
			ret.setNodeType(nodeType);
			// Processing-instruction types keep the node's QName as their name.
			if (nodeType == 7)
				ret.nodeName = node.getQName();
		}

		if ((nodeType == 1) || (nodeType == 2)) {
			ret.nodeName = node.getQName();
			// When the node carries flag 16777216, its schema type name is used and flag 4194304
			// gives nillability; otherwise elements become xs:untyped and attributes
			// xs:untypedAtomic.
			if (node.isNodeFlag(16777216)) {
				ret.typeName = node.getSchemaTypeName();
				ret.nillable = node.isNodeFlag(4194304);
				int typeId = node.getPrimitiveTypeId();
				// A positive primitive id briefly installs the built-in type so that setType(null)
				// ORs its atomic bits into pattern; if a type name exists, typeNode is cleared
				// again so later lookups go through the name.
				if (typeId > 0) {
					ret.typeNode = XSDSimpleType.getBuiltInType(typeId);
					ret.setType(null);
					if (ret.typeName != null)
						ret.typeNode = null;
				}
			} else {
				ret.typeName = nodeType == 1 ? FSTypeUtil.UNTYPED_QNAME
						: FSTypeUtil.UNTYPED_ATOMIC_QNAME;
				ret.setType();
			}
		}
		return ret;
	}

	/**
	 * isStaticType is passed as pairNode, so a document type built with it lacks the 0x80000000
	 * bit; isSchemaTest sets SCHEMA_TEST, so element kinds resolve to the declaration named by
	 * nodeName in owner.
	 */
	public static OXMLSequenceType createNodeType(QName _nodeName,
			QName _typeName, int nodeType, boolean nillable, int occur,
			XMLSchema owner, boolean isStaticType, boolean isSchemaTest)
			throws XQException {
		OXMLSequenceType ret = new OXMLSequenceType();
		initNodeType(ret, _nodeName, _typeName, nodeType, nillable, occur,
				owner, isStaticType, isSchemaTest ? SCHEMA_TEST : EMPTY_FLAG);
		return ret;
	}

	/**
	 * Order matters: flag and node kind must be set before any setType call, because getType reads
	 * SCHEMA_TEST and getNodeType.
	 */
	private static void initNodeType(OXMLSequenceType ret, QName _nodeName,
			QName _typeName, int nodeType, boolean nillable, int occur,
			XMLSchema owner, boolean isStaticType, int flag) throws XQException {
		ret.nodeName = _nodeName;
		ret.occur = Occurs[occur];
		ret.setFlag(flag);
		ret.setNodeType(nodeType, isStaticType);
		ret.nillable = nillable;
		// Without a type name, a schema test with a schema resolves its element declaration
		// through getType; if that yields nothing, or this is not a schema test, every atomic bit
		// is set so any content type is accepted.
		if (_typeName == null) {
			if (ret.isSchemaTest()
					&& owner != null) {
				ret.setType(owner);
			}
			if (ret.typeNode == null) {
				ret.pattern |= ALL_ATOMIC_SET;
			}
		} else {
			// xs:anyType is not stored as a name; it only widens pattern, so isAnyType stays true
			// for such a type.
			if ("http://www.w3.org/2001/XMLSchema".equals(_typeName.getNamespaceURI())
					&& (_typeName.getLocalPart().equals("anyType"))) {
				ret.pattern |= ALL_ATOMIC_SET;
			} else {
				ret.typeName = _typeName;
				if ("http://www.w3.org/2001/XMLSchema".equals(_typeName.getNamespaceURI())) {
					String localName = _typeName.getLocalPart();
					if (localName.equals("untyped"))
						ret.typeName = FSTypeUtil.UNTYPED_QNAME;
					else if (localName.equals("untypedAtomic"))
						ret.typeName = FSTypeUtil.UNTYPED_ATOMIC_QNAME;
				}
				// In a schema test, getType looks up the element named by nodeName instead of the
				// type name, which needs owner to be non-null for element kinds.
				ret.setType(owner);
			}
		}
	}

	public static OXMLSequenceType createNodeType(QName _nodeName,
			QName _typeName, int nodeType, boolean nillable, int occur,
			XMLSchema owner) throws XQException {
		return createNodeType(_nodeName, _typeName, nodeType, nillable, occur,
				owner, false, false);
	}

	/**
	 * node(): every node-kind bit plus every atomic id, leaving out only the value flag;
	 * isNodeType checks for exactly this pattern.
	 */
	static OXMLSequenceType buildNodeType(int occur) {
		OXMLSequenceType ret = new OXMLSequenceType();
		ret.pattern = NODE_WINDOW;
		ret.pattern |= ALL_ATOMIC_SET;
		ret.occur = Occurs[occur];
		return ret;
	}

	/**
	 * occur must be 1 to 4; returns the shared node() constant for that quantifier.
	 */
	public static OXMLSequenceType createNodeType(int occur) {
		return nodeTypes[(occur - 1)];
	}

	/**
	 * Returns null when the node has no positive primitive type id. Otherwise it returns an
	 * exactly-one value type in which the built-in type adds its atomic bits and is dropped again
	 * if a type name exists.
	 */
	public static OXMLSequenceType createValueType(XMLNode node) {
		OXMLSequenceType ret = null;
		int typeId = node.getPrimitiveTypeId();
		if (typeId > 0) {

			ret = new OXMLSequenceType();
			ret.typeName = node.getSchemaTypeName();
			ret.typeNode = XSDSimpleType.getBuiltInType(typeId);
			ret.setType(null);
			if (ret.typeName != null)
				ret.typeNode = null;
			ret.occur = Occurs[1];
			ret.setValueFlag();
		}
		return ret;
	}

	/**
	 * anyAtomicType: the value flag plus all atomic ids.
	 */
	static OXMLSequenceType buildAnyAtomicType(int occur) {
		OXMLSequenceType ret = new OXMLSequenceType();
		ret.pattern = ATOMIC_WINDOW;
		ret.occur = Occurs[occur];
		return ret;
	}

	public static OXMLSequenceType createAnyAtomicType(int occur) {
		return anyAtomicTypes[(occur - 1)];
	}

	/**
	 * Numeric union: bits 3, 4, 5 and 22, the ids of TFLOAT, TDOUBLE, TDECIMAL and TINTEGER, plus
	 * the value flag. TDOUBLE.isOfType(NUMERIC_ZERO_OR_ONE) needs TDOUBLE's pattern to be a subset
	 * of this one, and getPrimitiveId here yields 3, the lowest id set.
	 */
	static OXMLSequenceType createNumericType(int occur) {
		OXMLSequenceType newInstance = new OXMLSequenceType();
		newInstance.pattern |= 0x10;

		newInstance.pattern |= 0x8;
		newInstance.pattern |= 0x20;
		newInstance.pattern |= 0x400000;
		newInstance.setValueFlag();
		newInstance.occur = Occurs[occur];
		return newInstance;
	}

	/**
	 * One node-kind bit plus every atomic id, so any content type is accepted; kinds that
	 * setNodeType rejects throw FOTY0021. A document kind built here is unpaired, so getNodeType
	 * reports 9.
	 */
	public static OXMLSequenceType createNodeType(int kind, int occur)
			throws XQException {
		OXMLSequenceType newInstance = new OXMLSequenceType();
		newInstance.setNodeType(kind);
		newInstance.pattern |= ALL_ATOMIC_SET;
		newInstance.occur = Occurs[occur];
		return newInstance;
	}

	public static OXMLSequenceType createItemType(int occur) {
		return itemTypes[(occur - 1)];
	}

	/**
	 * item(): every bit set. EMPTY_SEQUENCE is built here too, with Occurs[0]; isEmpty recognizes
	 * it by identity, not by its pattern.
	 */
	private static OXMLSequenceType buildItemType(int occur) {
		OXMLSequenceType ret = new OXMLSequenceType();
		ret.pattern = ITEM_WINDOW;
		ret.occur = Occurs[occur];
		return ret;
	}

	/**
	 * Copies type with a new quantifier and can override the names. A new type name clears
	 * typeNode and resolves among built-ins only, and because setType only ORs, the copied pattern
	 * keeps its earlier atomic bits as well.
	 */
	static OXMLSequenceType createSequenceType(OXMLSequenceType type, int occur,
			QName nodeName, QName typeName) {
		OXMLSequenceType ret = createSequenceType(type, occur);
		if (nodeName != null)
			ret.nodeName = nodeName;
		if (typeName != null) {
			ret.typeName = typeName;
			ret.typeNode = null;
			ret.setType();
		}
		return ret;
	}

	/**
	 * Named non-node built-in types with occur 1 to 4 come back as the shared constants.
	 * Everything else becomes a fresh copy of the same class (OXMLBuiltInType,
	 * OXMLSequenceTypeAllowChildren with its attribute and child types, or this class), taking the
	 * names, typeNode, nillability and pattern, but not flag.
	 */
	public static OXMLSequenceType createSequenceType(OXMLSequenceType type,
			int occur) {
		if ((type.typeName != null) && (!type.isNode())) {
			int id = XSDSimpleType.getTypeId(type.typeName);
			if ((id >= 0) && (occur > 0))
				return constantTypes[(occur - 1)][id];
		}
		OXMLSequenceType ret = null;

		if ((type instanceof OXMLBuiltInType))
			ret = new OXMLBuiltInType();
		else if ((type instanceof OXMLSequenceTypeAllowChildren))
			ret = new OXMLSequenceTypeAllowChildren(type.getAttributeType(),
					type.getChildrenType());
		else {
			ret = new OXMLSequenceType();
		}
		ret.typeName = type.typeName;
		ret.nodeName = type.nodeName;
		ret.typeNode = type.typeNode;
		ret.nillable = type.nillable;
		ret.pattern = type.pattern;
		ret.occur = Occurs[occur];
		return ret;
	}

	/**
	 * Inverse of Occurs: maps the occur mask back to a quantifier constant, so 6 gives 3
	 * (ONE_OR_MORE); any other mask, including the 0 of an unset instance, gives 0.
	 */
	public int getOccurence() {
		switch (occur) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 3:
			return 2;
		case 6:
			return 3;
		case 7:
			return 4;
		}
		return 0;
	}

	/**
	 * Sets occur from a quantifier constant 0 to 4, giving the same masks as Occurs; any other
	 * value leaves occur unchanged.
	 */
	public void setOccurence(int occurence) {
		switch (occurence) {
		case 0:
			occur = 1;
			break;
		case 1:
			occur = 2;
			break;
		case 2:
			occur = 3;
			break;
		case 3:
			occur = 6;
			break;
		case 4:
			occur = 7;
			break;
		}
	}

	/**
	 * Only a typeNode of XSD kind 2, the simple types, counts as a data type; anything else raises
	 * FOTY0002.
	 */
	public XSDSimpleType getDataType() throws XQException {
		if ((typeNode == null) || (!typeNode.isNodeType(2)))
			throw new XQException("FOTY0002");
		return (XSDSimpleType) typeNode;
	}

	/**
	 * Returns -1 for the empty sequence and for complex types, the primitive id of a resolved
	 * simple type, and 199 for anyAtomicType; otherwise it returns the lowest atomic bit set among
	 * ids 1 to 22. Example: the numeric union (bits 3, 4, 5, 22) yields 3.
	 */
	public int getPrimitiveId() {
		if (isEmpty())
			return -1;
		if (typeNode != null) {
			if (typeNode.isNodeType(1))
				return -1;
			return getPrimitiveId((XSDSimpleType) typeNode);
		}
		if (pattern == ATOMIC_WINDOW)
			return 199;
		if ((pattern & ATOMIC_WINDOW) > 0) {
			for (int i = 1; i <= 22; i++)
				if ((pattern & 1 << i) > 0) {
					return i;
				}
		}
		return -1;
	}

	public boolean isAnyAtomicType() {
		return (!isEmpty()) && (pattern == ATOMIC_WINDOW);
	}

	boolean isItemType() {
		return (!isEmpty()) && (pattern == ITEM_WINDOW);
	}

	/**
	 * node() is recognized only by the exact pattern buildNodeType produces.
	 */
	private boolean isNodeType() {
		return (!isEmpty()) && (pattern == (NODE_WINDOW | ALL_ATOMIC_SET));
	}

	/**
	 * Any pattern with every atomic id and the document bit, paired or not.
	 */
	private boolean isDocNodeType() {
		return (!isEmpty())
				&& ((pattern & ALL_ATOMIC_SET) == ALL_ATOMIC_SET)
				&& ((pattern & 0x10000000) > 0);
	}

	/**
	 * Flag 32 maps to id 22, flag 64 to 20 and flag 128 to 21, checked in that order, matching the
	 * bits setType sets for the same flags; otherwise the basic type id is used.
	 */
	private static int getPrimitiveId(XSDSimpleType typeNode) {
		if (typeNode.hasFlag(32))
			return 22;
		if (typeNode.hasFlag(64))
			return 20;
		if (typeNode.hasFlag(128))
			return 21;
		return typeNode.getBasicType();
	}

	/**
	 * True when any node-kind bit is set, so item() counts as well; value types only carry bits
	 * outside NODE_WINDOW.
	 */
	public boolean isNode() {
		return (!isEmpty()) && (0 != (pattern & NODE_WINDOW));
	}

	/**
	 * Unlike isNode, this does not exclude the empty sequence; it looks only at the node bits.
	 */
	private boolean isAtomic() {
		return 0 == (pattern & NODE_WINDOW);
	}

	/**
	 * Direct table lookup: occur 1 to 4 and typeId 0 to 22.
	 */
	public static OXMLSequenceType getConstantType(int occur, int typeId) {
		return constantTypes[(occur - 1)][typeId];
	}

	/**
	 * Fails for a schema test without a schema, and for a type name that neither resolves nor is
	 * xs:untyped or xs:anyAtomicType. The resolution result is stored on this instance.
	 */
	public boolean isSchemaValid(XMLSchema schema) {

		if ((isSchemaTest()) && (schema == null)) {
			return false;
		}
		if (typeName == null) {
			return true;
		}

		setType(schema);
		if (typeNode == null) {
			if ((!FSTypeUtil.UNTYPED_QNAME.equals(typeName))
					&& ((!"http://www.w3.org/2001/XMLSchema".equals(typeName
							.getNamespaceURI()))
							|| (!typeName.getLocalPart().equals("anyAtomicType")))) {
				return false;
			}
			return true;
		}

		return true;
	}

	/**
	 * Marks a value type; the bit lies inside ATOMIC_WINDOW but outside NODE_WINDOW.
	 */
	protected void setValueFlag() {
		pattern |= 0x40000000;
	}

	/**
	 * Resolves against built-ins only.
	 */
	protected void setType() {
		setType(getType(null));
	}

	protected void setType(XMLSchema xsd) {
		setType(getType(xsd));
	}

	/**
	 * Types (kinds 1 and 2) are returned as they are, element and attribute declarations are
	 * reduced to their declared type, and anything else or null gives null.
	 */
	private XSDNode getTypeNode(XSDNode node) {
		if (node == null) {
			return null;
		}
		XSDNode ret = null;
		switch (node.getNodeType()) {
		case 1:
			ret = node;
			break;
		case 2:
			ret = node;
			break;
		case 3:
			ret = ((XSDElement) node).getType();
			break;
		case 4:
			ret = ((XSDAttribute) node).getType();
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Stores node as typeNode and ORs its type's atomic bits into pattern. Id 5 also sets bit 22,
	 * and id 6 also sets bits 20 and 21, so those ids become subsets of it. Example: an id-5 type
	 * gets 0x20 | 0x400000, so a pattern whose only atomic bit is 0x400000 passes the subset test
	 * against it. A null or non-simple type sets COMPLEX_TYPE instead.
	 */
	protected void setType(XSDNode node) {
		typeNode = node;
		XSDNode node1 = getTypeNode(node);
		if ((node1 != null) && (!node1.isNodeType(1))) {
			XSDSimpleType sub = (XSDSimpleType) node1;
			if (sub.hasFlag(32))
				pattern |= 0x400000;

			else if (sub.hasFlag(64))
				pattern |= 0x100000;
			else if (sub.hasFlag(128))
				pattern |= 0x200000;
			else {
				int id = sub.getBasicType();

				pattern |= 1 << id;
				if (id == 5) {
					pattern |= 0x400000;
				} else if (id == 6) {
					pattern |= 0x100000;
					pattern |= 0x200000;
				}
			}
		} else {
			setFlag(COMPLEX_TYPE);
		}
	}

	/**
	 * Returns typeNode when it is already resolved. In a schema test only element kinds resolve,
	 * to the declaration named by nodeName in xsd, and other kinds give null. Otherwise typeName
	 * is looked up among the built-ins and then in xsd.
	 */
	protected XSDNode getType(XMLSchema xsd) {
		XSDNode ret = null;
		if (typeNode != null)
			return typeNode;
		else if (isSchemaTest()) {
			switch (getNodeType()) {
			case 1:
				ret = xsd
						.getElement(nodeName.getNamespaceURI(), nodeName
								.getLocalPart());
				break;
			default:
				break;
			}
			return ret;
		}

		return getTypeNode((QName) typeName, xsd);
	}

	/**
	 * Returns typeNode without resolving; it is null for unresolved names and wildcards.
	 */
	protected XSDNode getType() {
		return typeNode;
	}

	private void setNodeType(int nodeType) throws XQException {
		setNodeType(nodeType, false);
	}

	/**
	 * Maps a DOM node kind to its pattern bit: 3 and 4 share the text bit, 9 and 11 the document
	 * bit, and 99 has its own bit. A document kind also gets 0x80000000 unless pairNode is set,
	 * which lets getNodeType tell 9 from 92. Kinds 5, 6, 10 and unknown kinds throw FOTY0021, and
	 * repeated calls OR their bits together.
	 */
	private void setNodeType(int nodeType, boolean pairNode) throws XQException {
		switch (nodeType) {
		case 7:
			pattern |= 0x4000000;
			break;
		case 2:
			pattern |= 0x1000000;
			break;
		case 8:
			pattern |= 0x8000000;
			break;
		case 1:
			pattern |= 0x800000;
			break;
		case 11:
		case 9:
			pattern |= 0x10000000;
			if (!pairNode)
				pattern |= 0x80000000;
			break;
		case 3:
		case 4:
			pattern |= 0x2000000;
			break;
		case 99:
			pattern |= 0x20000000;
			break;
		case 5:
		case 6:
		case 10:
		default:
			throw new XQException("FOTY0021");
		}
	}

	/**
	 * Decodes only exact node-bit combinations: all of NODE_WINDOW gives 90, 0x90000000 gives 9,
	 * and a lone 0x10000000 gives 92. Anything else, including value types with no node bits,
	 * throws FOTY0021. Example: createNodeType(9, 4) sets 0x10000000 | 0x80000000, which is
	 * -1879048192 as an int, so it reports 9.
	 */
	public int getNodeType() throws XQException {
		if ((pattern & NODE_WINDOW) == NODE_WINDOW)
			return 90;
		if ((pattern & NODE_WINDOW) == 8388608)
			return 1;
		if ((pattern & NODE_WINDOW) == 16777216)
			return 2;
		if ((pattern & NODE_WINDOW) == 33554432)
			return 3;
		if ((pattern & NODE_WINDOW) == 67108864)
			return 7;
		if ((pattern & NODE_WINDOW) == 134217728)
			return 8;
		if ((pattern & NODE_WINDOW) == -1879048192)
			return 9;
		if ((pattern & NODE_WINDOW) == 268435456)
			return 92;
		if ((pattern & NODE_WINDOW) == 536870912)
			return 99;
		throw new XQException("FOTY0021");
	}

	/**
	 * The quantifier lives in occur, so the instance serves as its own item type.
	 */
	public OXMLSequenceType getItemType() {
		return this;
	}

	/**
	 * Example: TDOUBLE against NUMERIC_ZERO_OR_ONE compares occur 2 with 3; 2 & 3 is 2, so counts
	 * pass and the item test decides. The empty sequence passes only targets whose occur allows
	 * zero, and an empty target accepts nothing but itself.
	 */
	public boolean isOfType(OXMLSequenceType sequenceType) {
		if (this == sequenceType) {
			return true;
		}
		if (sequenceType.isEmpty()) {
			return false;
		}

		if (isEmpty()) {
			return (sequenceType.occur & 0x1) == 1;
		}

		if ((occur & sequenceType.occur) != occur)
			return false;
		return isOfTypeIgnoreOccurence(sequenceType);
	}

	/**
	 * Dynamic item test. After the mask test, nillability must be equal, the target's node name
	 * must match (including wildcards and substitution groups), and a matching target type name
	 * settles it. Otherwise the resolved types decide: a target type without an owner schema is
	 * judged by the mask alone, and one with a schema makes this type resolve in it before
	 * derivation is checked.
	 */
	public boolean isOfTypeIgnoreOccurence(OXMLSequenceType sequenceType) {
		int simpleCheck = simpleTestIsOfTypeIgnoreOccurence(sequenceType, false);
		if (simpleCheck == 0)
			return true;
		if (simpleCheck == 1)
			return false;
		if ((nillable) && (!sequenceType.nillable))
			return false;
		if ((!nillable) && (sequenceType.nillable)) {
			return false;
		}
		if ((sequenceType.nodeName != null)
				&& (!matchNodeQName(sequenceType, nodeName))) {
			return false;
		}

		if ((sequenceType.typeName != null)
				&& (matchQName(sequenceType.typeName, typeName))) {
			return true;
		}
		// A target of xs:untyped that did not match by name cannot be met through derivation.
		if (FSTypeUtil.UNTYPED_QNAME.equals(sequenceType.typeName)) {
			return false;
		}
		XSDNode node1 = sequenceType.getTypeNode(sequenceType.typeNode);
		XSDNode node2 = getTypeNode(typeNode);
		if (node1 != null) {
			if (node2 == null) {
				XMLSchema schema = node1.getOwnerSchema();
				if (schema == null) {
					// With no schema to resolve in, a built-in target needs this type to be simple
					// with some atomic bit, and a non-built-in target needs it to have none.
					if (node1.isBuiltInDataType()) {
						if ((isFlagSet(COMPLEX_TYPE))
								|| (0 == (pattern & ATOMIC_WINDOW)))
							return false;
					} else if (0 < (pattern & ATOMIC_WINDOW))
						return false;
					return true;
				}
				// Resolving here writes into this instance, which may be a shared constant.
				setType(schema);
				if (typeNode == null) {
					return false;
				}
				node2 = getTypeNode(typeNode);
			}
			return node2.isDerivedFrom(node1);
		}

		// The target has no resolved type, so the name and mask tests already passed are enough.
		return true;
	}

	/**
	 * Static counterpart of isOfTypeIgnoreOccurence, returning 0 (always), 1 (never) or 2 (depends
	 * on run-time data).
	 */
	protected int isOfStaticTypeIgnoreOccurence(OXMLSequenceType sequenceType) {
		int status = simpleTestIsOfTypeIgnoreOccurence(sequenceType, true);
		if (status != 2)
			return status;
		// A nillable type matches a generic node() target without the nillability check below.
		if ((nillable) && (sequenceType.isNodeType()))
			return 0;
		if ((nillable) && (!sequenceType.nillable))
			return 1;
		if ((!nillable) && (sequenceType.nillable)) {
			return 1;
		}
		// A target name that this type leaves open may still match at run time, so a later yes
		// becomes 2 instead of 0.
		boolean isCheckNeeded = false;
		if (sequenceType.nodeName != null)
			if (nodeName == null)
				isCheckNeeded = true;
			else if ((nodeName != null)
					&& (!matchNodeQName(sequenceType, nodeName))) {
				return 1;
			}

		if (sequenceType.typeName != null) {
			if (matchQName(sequenceType.typeName, typeName)) {
				return isCheckNeeded ? 2 : 0;
			}
			// An untypedAtomic source is accepted only by anyAtomicType or by an atomic target
			// named xs:anySimpleType.
			if (FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeName)) {
				if ((!sequenceType.isAnyAtomicType())
						&& (!(sequenceType.isAtomic()
								&& (sequenceType.typeName.getNamespaceURI()
										.equals("http://www.w3.org/2001/XMLSchema")) && (sequenceType.typeName
								.getLocalPart().equals(XSDTypeConstants.ANY_SIMPLE))))) {
					return 1;
				}
				return isCheckNeeded ? 2 : 0;
			}
			// A source with any other type name never matches an untypedAtomic target.
			if ((typeName != null)
					&& (FSTypeUtil.UNTYPED_ATOMIC_QNAME
							.equals(sequenceType.typeName))) {
				return 1;
			}
			// An untyped source is accepted by node(), by an element type whose pattern is exactly
			// ALL_ATOMIC_SET plus the element bit, or by a target named xs:anyType.
			if (FSTypeUtil.UNTYPED_QNAME.equals(typeName)) {
				if (!(sequenceType.isNodeType())
						&& ((sequenceType.isEmpty()) || (sequenceType.pattern != (ALL_ATOMIC_SET | 0x800000)))
						&& (!(sequenceType.typeName.getNamespaceURI()
								.equals("http://www.w3.org/2001/XMLSchema")) || (!sequenceType.typeName
								.getLocalPart().equals("anyType")))) {
					return 1;
				}
				return isCheckNeeded ? 2 : 0;
			}
			if (FSTypeUtil.UNTYPED_QNAME.equals(sequenceType.typeName)) {
				return 1;
			}
		}
		XSDNode node1 = sequenceType.getTypeNode(sequenceType.typeNode);
		XSDNode node2 = getTypeNode(typeNode);
		if (node1 != null) {
			if (node2 == null) {
				XMLSchema schema = node1.getOwnerSchema();
				if (schema == null) {
					if (node1.isBuiltInDataType()) {
						if ((isFlagSet(COMPLEX_TYPE))
								|| (0 == (pattern & ATOMIC_WINDOW)))
							return 1;
					} else if (0 < (pattern & ATOMIC_WINDOW))
						return 1;
					return 2;
				}
				setType(schema);
				if (typeNode == null)
					return 1;
				node2 = getTypeNode(typeNode);
			}
			if (node2.isDerivedFrom(node1)) {
				return isCheckNeeded ? 2 : 0;
			}
			// When this type is complex (XSD kind 1) and the target derives from it, some
			// instances may still match, so the answer is 2.
			if ((node2.getNodeType() == 1)
					&& (node1.isDerivedFrom(node2)))
				return 2;
			return 1;
		}
		return isCheckNeeded ? 2 : 0;
	}

	/**
	 * Mask pre-check shared by both tests: 0 accepted, 1 rejected, 2 undecided. A pattern that is
	 * not a subset of the target's is rejected, except in static mode when the target's pattern is
	 * a subset of this one. Example: createNodeType(2, 2) has the attribute bit plus all atomic
	 * ids, and ANYATOMIC_ZERO_OR_MORE lacks the attribute bit, so the result is 1.
	 */
	private int simpleTestIsOfTypeIgnoreOccurence(
			OXMLSequenceType sequenceType, boolean isStatic) {
		if (this == sequenceType)
			return 0;
		if ((isEmpty()) || (sequenceType.isEmpty())) {
			return 1;
		}
		if (sequenceType.pattern == ITEM_WINDOW)
			return 0;
		if ((pattern & sequenceType.pattern) != pattern) {
			if ((isStatic) && ((pattern & sequenceType.pattern) == sequenceType.pattern))
				return 2;
			return 1;
		}
		// A pattern with no node bits never matches a target that has some, even when it is a
		// subset.
		if (((pattern & NODE_WINDOW) == 0)
				&& ((sequenceType.pattern & NODE_WINDOW) != 0)) {
			return 1;
		}
		return 2;
	}

	/**
	 * Exact equality rather than subtyping; equals relies on it.
	 */
	public boolean exactlyMatches(OXMLSequenceType sequenceType) {
		if (occur != sequenceType.occur) {
			return false;
		}
		return exactlyMatchesIgnoreOccurrence(sequenceType);
	}

	/**
	 * Requires identical patterns and nillability, then uses the target's names as patterns. If
	 * the target's type name does not match, the resolved types must be the same object; if the
	 * target has no type name and this has no typeNode, the result is true.
	 */
	public boolean exactlyMatchesIgnoreOccurrence(OXMLSequenceType sequenceType) {
		if (this == sequenceType)
			return true;
		if ((isEmpty()) || (sequenceType.isEmpty()))
			return false;
		if (pattern != sequenceType.pattern) {
			return false;
		}
		if (((nillable) && (!sequenceType.nillable)) || ((!nillable) && (sequenceType.nillable))) {
			return false;
		}

		if (((pattern & NODE_WINDOW) == 0)
				&& ((sequenceType.pattern & NODE_WINDOW) != 0)) {
			return false;
		}
		if ((sequenceType.nodeName != null)
				&& (!matchNodeQName(sequenceType, nodeName)))
			return false;
		boolean isOK = true;

		if (sequenceType.typeName != null) {
			if (matchQName(sequenceType.typeName, typeName)) {
				return true;
			}
			isOK = false;
		}
		if (typeNode != null) {
			return getTypeNode(typeNode) == sequenceType
					.getTypeNode(sequenceType.typeNode);
		}
		return isOK;
	}

	/**
	 * Tests one DOM node. item() accepts anything; otherwise the node's kind must map through
	 * NodeTypes to a bit present in pattern. Documents and fragments are judged by their single
	 * element child for both name and type. The node's schema type name is compared by name first,
	 * then by derivation from this type's resolved type, with the node's type looked up among
	 * built-ins only.
	 */
	public boolean matchNode(XMLNode node) {
		if (pattern == ITEM_WINDOW)
			return true;
		short nodeType = node.getNodeType();
		// NodeTypes is indexed by DOM node kind; kinds whose entry is 0 never match.
		if (0 == (pattern & NodeTypes[nodeType]))
			return false;
		XMLNode typeNode = node;
		if (nodeType == 11)
			typeNode = (XMLNode) FNUtil.getOnlyElementChild(typeNode);
		else if (nodeType == 9)
			typeNode = (XMLNode) ((XMLDocument) typeNode).getDocumentElement();
		if (nodeName != null) {
			if (typeNode == null || !matchNodeQName(this, typeNode.getQName())) {
				return false;
			}
		}
		if (typeName == null)
			return true;
		// A type constraint needs an element to inspect, so a document without one fails.
		if (typeNode == null) {
			return false;
		}
		QName type = typeNode.getSchemaTypeName();
		if (matchQName(typeName, type))
			return true;
		XSDNode refType = getTypeNode(this.typeNode);
		if (refType != null) {
			XSDNode node1 = getTypeNode(type, null);
			if (node1 != null)
				return node1.isDerivedFrom(refType);
			return false;
		}
		// With no resolved typeNode, the name mismatch alone does not reject the node.
		return true;
	}

	public boolean isNillable() {
		return nillable;
	}

	public QName getNodeName() {
		return nodeName;
	}

	public QName getTypeName() {
		return typeName;
	}

	/**
	 * Built-in types take precedence over owner's types of the same name; a null name gives null.
	 */
	private XSDNode getTypeNode(QName typeName, XMLSchema owner) {
		if (typeName == null)
			return null;
		XSDNode type = XSDSimpleType.getBuiltInDatatype(typeName);
		if ((type == null) && (owner != null)) {
			type = owner.getType(typeName.getNamespaceURI(),
					typeName.getLocalPart());
		}
		return type;
	}

	/**
	 * type must have a node name. Besides a direct match, a schema test whose typeNode is an
	 * element declaration also accepts any name that findEquivClass finds for that element.
	 */
	private static boolean matchNodeQName(OXMLSequenceType type, QName qname) {
		boolean match = matchQName(type.getNodeName(), qname);
		if (match)
			return match;
		if ((type.isSchemaTest()) && (type.typeNode != null)
				&& (type.typeNode.getNodeType() == 3)) {
			XSDElement refElement = (XSDElement) type.typeNode;
			return null != refElement.findEquivClass(qname.getNamespaceURI(),
					qname.getLocalPart());
		}
		return false;
	}

	/**
	 * name1 is the pattern and may use * for the namespace or the local part; a null name2 never
	 * matches. Example: the pattern {*}item matches item in any namespace, and {*}* matches every
	 * name.
	 */
	private static boolean matchQName(QName name1, QName name2) {
		if (name2 == null)
			return false;
		String namespace = name1.getNamespaceURI();
		String localName = name1.getLocalPart();
		if (namespace == null) {
			if (name2.getNamespaceURI() != null)
				return false;
		} else {
			if ((namespace.equals("*"))
					|| (namespace.equals(name2.getNamespaceURI()))) {
				return (localName.equals("*")) || (localName.equals(name2.getLocalPart()));
			}
			return false;
		}
		return (localName.equals("*")) || (localName.equals(name2.getLocalPart()));
	}

	/**
	 * Pattern bit per DOM node kind, indexed by kind: 0 holds the value flag, 1 element, 2
	 * attribute, 3 text, 7 processing instruction, 8 comment, 9 and 11 document, and 16 the bit
	 * setNodeType uses for kind 99. The other entries are 0.
	 */
	private static int[] NodeTypes = { 1073741824, 8388608, 16777216, 33554432,
			0, 0, 0, 67108864, 134217728, 268435456, 0, 268435456, 0, 0, 0, 0,
			536870912 };

	/**
	 * Quantifier constants; Occurs turns each into its occur mask, and the cached arrays are
	 * indexed by quantifier - 1, so EMPTY has no cached entry.
	 */
	public static final int EMPTY = 0;
	public static final int EXACTLY_ONE = 1;
	public static final int ZERO_OR_ONE = 2;
	public static final int ONE_OR_MORE = 3;
	public static final int ZERO_OR_MORE = 4;
	public static final int[] Occurs = { 1, 2, 3, 6, 7 };
	/**
	 * Shared value types: row q - 1 for quantifier q (1 to 4), column = primitive id 0 to 22. It
	 * must be initialized before the T* constants that read it.
	 */
	public static final OXMLSequenceType[][] constantTypes = {
			{ new OXMLBuiltInType(0, 1), new OXMLBuiltInType(1, 1),
					new OXMLBuiltInType(2, 1), new OXMLBuiltInType(3, 1),
					new OXMLBuiltInType(4, 1), new OXMLBuiltInType(5, 1),
					new OXMLBuiltInType(6, 1), new OXMLBuiltInType(7, 1),
					new OXMLBuiltInType(8, 1), new OXMLBuiltInType(9, 1),
					new OXMLBuiltInType(10, 1), new OXMLBuiltInType(11, 1),
					new OXMLBuiltInType(12, 1), new OXMLBuiltInType(13, 1),
					new OXMLBuiltInType(14, 1), new OXMLBuiltInType(15, 1),
					new OXMLBuiltInType(16, 1), new OXMLBuiltInType(17, 1),
					new OXMLBuiltInType(18, 1), new OXMLBuiltInType(19, 1),
					new OXMLBuiltInType(20, 1), new OXMLBuiltInType(21, 1),
					new OXMLBuiltInType(22, 1) },
			{ new OXMLBuiltInType(0, 2), new OXMLBuiltInType(1, 2),
					new OXMLBuiltInType(2, 2), new OXMLBuiltInType(3, 2),
					new OXMLBuiltInType(4, 2), new OXMLBuiltInType(5, 2),
					new OXMLBuiltInType(6, 2), new OXMLBuiltInType(7, 2),
					new OXMLBuiltInType(8, 2), new OXMLBuiltInType(9, 2),
					new OXMLBuiltInType(10, 2), new OXMLBuiltInType(11, 2),
					new OXMLBuiltInType(12, 2), new OXMLBuiltInType(13, 2),
					new OXMLBuiltInType(14, 2), new OXMLBuiltInType(15, 2),
					new OXMLBuiltInType(16, 2), new OXMLBuiltInType(17, 2),
					new OXMLBuiltInType(18, 2), new OXMLBuiltInType(19, 2),
					new OXMLBuiltInType(20, 2), new OXMLBuiltInType(21, 2),
					new OXMLBuiltInType(22, 2) },
			{ new OXMLBuiltInType(0, 3), new OXMLBuiltInType(1, 3),
					new OXMLBuiltInType(2, 3), new OXMLBuiltInType(3, 3),
					new OXMLBuiltInType(4, 3), new OXMLBuiltInType(5, 3),
					new OXMLBuiltInType(6, 3), new OXMLBuiltInType(7, 3),
					new OXMLBuiltInType(8, 3), new OXMLBuiltInType(9, 3),
					new OXMLBuiltInType(10, 3), new OXMLBuiltInType(11, 3),
					new OXMLBuiltInType(12, 3), new OXMLBuiltInType(13, 3),
					new OXMLBuiltInType(14, 3), new OXMLBuiltInType(15, 3),
					new OXMLBuiltInType(16, 3), new OXMLBuiltInType(17, 3),
					new OXMLBuiltInType(18, 3), new OXMLBuiltInType(19, 3),
					new OXMLBuiltInType(20, 3), new OXMLBuiltInType(21, 3),
					new OXMLBuiltInType(22, 3) },
			{ new OXMLBuiltInType(0, 4), new OXMLBuiltInType(1, 4),
					new OXMLBuiltInType(2, 4), new OXMLBuiltInType(3, 4),
					new OXMLBuiltInType(4, 4), new OXMLBuiltInType(5, 4),
					new OXMLBuiltInType(6, 4), new OXMLBuiltInType(7, 4),
					new OXMLBuiltInType(8, 4), new OXMLBuiltInType(9, 4),
					new OXMLBuiltInType(10, 4), new OXMLBuiltInType(11, 4),
					new OXMLBuiltInType(12, 4), new OXMLBuiltInType(13, 4),
					new OXMLBuiltInType(14, 4), new OXMLBuiltInType(15, 4),
					new OXMLBuiltInType(16, 4), new OXMLBuiltInType(17, 4),
					new OXMLBuiltInType(18, 4), new OXMLBuiltInType(19, 4),
					new OXMLBuiltInType(20, 4), new OXMLBuiltInType(21, 4),
					new OXMLBuiltInType(22, 4) } };

	/**
	 * Constants made by createNodeType(kind, occur) accept any content type, and their document
	 * kinds are unpaired (kind 9).
	 */
	public static final OXMLSequenceType DOCUMENT_ZERO_OR_MORE = createNodeType(
			9, 4);
	public static final OXMLSequenceType DOCUMENT_ZERO_OR_ONE = createNodeType(
			9, 2);
	public static final OXMLSequenceType DOCUMENT_ONE = createNodeType(9, 1);
	public static final OXMLSequenceType ELEMENT_ZERO_OR_MORE = createNodeType(
			1, 4);
	public static final OXMLSequenceType ELEMENT_UNTYPED_ZERO_OR_MORE = createNodeType(
			null, FSTypeUtil.UNTYPED_QNAME, 1, false, 4);
	public static final OXMLSequenceType ELEMENT_ZERO_OR_ONE = createNodeType(
			1, 2);
	public static final OXMLSequenceType ELEMENT_UNTYPED_ZERO_OR_ONE = createNodeType(
			null, FSTypeUtil.UNTYPED_QNAME, 1, false, 2);
	public static final OXMLSequenceType ELEMENT_ONE = createNodeType(1, 1);
	public static final OXMLSequenceType ATTRIBUTE_ZERO_OR_MORE = createNodeType(
			2, 4);
	public static final OXMLSequenceType ATTRIBUTE_UNTYPED_ZERO_OR_MORE = createNodeType(
			null, FSTypeUtil.UNTYPED_ATOMIC_QNAME, 2, false, 4);
	public static final OXMLSequenceType ATTRIBUTE_ZERO_OR_ONE = createNodeType(
			2, 2);
	public static final OXMLSequenceType ATTRIBUTE_ONE = createNodeType(2, 1);
	public static final OXMLSequenceType TEXT_ONE = createNodeType(3, 1);
	public static final OXMLSequenceType TEXT_ZERO_OR_MORE = createNodeType(3,
			4);
	public static final OXMLSequenceType TEXT_ZERO_OR_ONE = createNodeType(3, 2);
	public static final OXMLSequenceType COMMENT_ZERO_OR_MORE = createNodeType(
			8, 4);
	public static final OXMLSequenceType COMMENT_ONE = createNodeType(8, 1);
	public static final OXMLSequenceType PI_ZERO_OR_ONE = createNodeType(7, 2);
	public static final OXMLSequenceType PI_ONE = createNodeType(7, 1);

	/**
	 * Exactly-one, and a few zero-or-one, views into constantTypes by primitive id.
	 */
	public static final OXMLSequenceType TUNTYPED = getConstantType(1, 0);
	public static final OXMLSequenceType TUNTYPED_ZERO_OR_ONE = getConstantType(
			2, 0);
	public static final OXMLSequenceType TSTRING = getConstantType(1, 1);
	public static final OXMLSequenceType TBOOLEAN = getConstantType(1, 2);
	public static final OXMLSequenceType TFLOAT = getConstantType(1, 3);
	public static final OXMLSequenceType TDOUBLE = getConstantType(1, 4);
	public static final OXMLSequenceType TDECIMAL = getConstantType(1, 5);
	public static final OXMLSequenceType TDURATION = getConstantType(1, 6);
	public static final OXMLSequenceType TDATETIME = getConstantType(1, 7);
	public static final OXMLSequenceType TTIME = getConstantType(1, 8);
	public static final OXMLSequenceType TDATE = getConstantType(1, 9);
	public static final OXMLSequenceType TGYEARMONTH = getConstantType(1, 10);
	public static final OXMLSequenceType TGYEAR = getConstantType(1, 11);
	public static final OXMLSequenceType TGMONTH = getConstantType(1, 12);
	public static final OXMLSequenceType TGMONTHDAY = getConstantType(1, 13);
	public static final OXMLSequenceType TGDAY = getConstantType(1, 14);
	public static final OXMLSequenceType THEXBINARY = getConstantType(1, 15);
	public static final OXMLSequenceType TBASE64BINARY = getConstantType(1, 16);
	public static final OXMLSequenceType TANYURI = getConstantType(1, 17);
	public static final OXMLSequenceType TANYURI_ZERO_OR_ONE = getConstantType(
			2, 17);
	public static final OXMLSequenceType TQNAME = getConstantType(1, 18);
	public static final OXMLSequenceType TNOTATION = getConstantType(1, 19);
	public static final OXMLSequenceType TINTEGER = getConstantType(1, 22);
	public static final OXMLSequenceType TYMDURATION = getConstantType(1, 20);
	public static final OXMLSequenceType TDTDURATION = getConstantType(1, 21);
	/**
	 * EMPTY_SEQUENCE is recognized by identity, so it must stay a distinct object; until this
	 * field is set, isEmpty is false for every instance.
	 */
	public static final OXMLSequenceType EMPTY_SEQUENCE = buildItemType(0);
	public static final OXMLSequenceType ITEM_ONE = buildItemType(1);
	public static final OXMLSequenceType ITEM_ZERO_OR_ONE = buildItemType(2);
	public static final OXMLSequenceType ITEM_ONE_OR_MORE = buildItemType(3);
	public static final OXMLSequenceType ITEM_ZERO_OR_MORE = buildItemType(4);
	/**
	 * Static fields initialize in textual order, so moving an array like this above the constants
	 * it lists would fill it with nulls.
	 */
	private static final OXMLSequenceType[] itemTypes = {
			OXMLSequenceType.ITEM_ONE, OXMLSequenceType.ITEM_ZERO_OR_ONE,
			OXMLSequenceType.ITEM_ONE_OR_MORE,
			OXMLSequenceType.ITEM_ZERO_OR_MORE };
	public static final OXMLSequenceType NODE_ONE = buildNodeType(1);
	public static final OXMLSequenceType NODE_ZERO_OR_ONE = buildNodeType(2);
	public static final OXMLSequenceType NODE_ZERO_OR_MORE = buildNodeType(4);
	public static final OXMLSequenceType NODE_ONE_OR_MORE = buildNodeType(3);
	private static final OXMLSequenceType[] nodeTypes = {
			OXMLSequenceType.NODE_ONE, OXMLSequenceType.NODE_ZERO_OR_ONE,
			OXMLSequenceType.NODE_ONE_OR_MORE,
			OXMLSequenceType.NODE_ZERO_OR_MORE };
	public static final OXMLSequenceType ANYATOMIC_ONE = buildAnyAtomicType(1);

	public static final OXMLSequenceType ANYATOMIC_ZERO_OR_ONE = buildAnyAtomicType(2);

	public static final OXMLSequenceType ANYATOMIC_ONE_OR_MORE = buildAnyAtomicType(3);

	public static final OXMLSequenceType ANYATOMIC_ZERO_OR_MORE = buildAnyAtomicType(4);

	private static final OXMLSequenceType[] anyAtomicTypes = {
			OXMLSequenceType.ANYATOMIC_ONE,
			OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE,
			OXMLSequenceType.ANYATOMIC_ONE_OR_MORE,
			OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE };
	public static final OXMLSequenceType NUMERIC_ONE = createNumericType(1);
	public static final OXMLSequenceType NUMERIC_ZERO_OR_ONE = createNumericType(2);
	public static final OXMLSequenceType NUMERIC_ZERO_OR_MORE = createNumericType(4);

	public static final OXMLSequenceType TSTRING_ZERO_OR_ONE = getConstantType(
			2, 1);
	public static final OXMLSequenceType TBOOLEAN_ZERO_OR_ONE = getConstantType(
			2, 2);
	/**
	 * Result types looked up by position, with entry 0 null; it reads the T* constants, so it must
	 * stay below them.
	 */
	static final OXMLSequenceType[] arithmeticTypeMatching = {
			null,
			TFLOAT,
			TDOUBLE,
			TDECIMAL,
			TFLOAT,
			TDOUBLE,
			TDECIMAL,
			TFLOAT,
			TDOUBLE,
			TDECIMAL,
			TFLOAT,
			TDOUBLE,
			TDECIMAL,
			TINTEGER,
			TFLOAT,
			TDOUBLE,
			TDECIMAL,
			TDURATION,
			TDURATION,
			TDURATION,
			TDURATION,
			TDTDURATION,
			TDTDURATION,
			TDATETIME,
			TDATETIME,
			TDATE,
			TDATE,
			TTIME,
			TTIME,
			TDATETIME,
			TDATE,
			TTIME,
			TINTEGER,
			TINTEGER,
			TDECIMAL,
			TDTDURATION,
			TDURATION,
			TDURATION,
			TDURATION };

	/**
	 * Lists of shared exactly-one types built from the constants above, which must precede them.
	 */
	static OXMLSequenceType[] minTargetTypes = { TSTRING, TANYURI, TINTEGER,
			TDECIMAL, TDOUBLE, TFLOAT, TDATE, TTIME, TDATETIME, TDTDURATION,
			TYMDURATION };

	static OXMLSequenceType[] avgTargetTypes = { TDECIMAL, TDOUBLE, TFLOAT,
			TDTDURATION, TYMDURATION };

	static OXMLSequenceType[] sumTargetTypes = { TINTEGER, TDECIMAL, TDOUBLE,
			TFLOAT, TDTDURATION, TYMDURATION };

	/**
	 * Prints a few type checks on the shared constants to standard output; nothing else in the
	 * class calls it.
	 */
	public static void main(String[] args) throws XQException {
		OXMLSequenceType base = getConstantType(1, 0);
		System.out.println(base.getOccurence() + " " + base.getPrimitiveId());
		boolean result = TDOUBLE.isOfType(NUMERIC_ZERO_OR_ONE);

		boolean result1 = TSTRING.isOfType(ANYATOMIC_ONE);
		boolean result2 = ANYATOMIC_ONE.isOfType(ANYATOMIC_ZERO_OR_MORE);
		boolean result3 = TDATE.isOfType(TDOUBLE);
		boolean result4 = TINTEGER.isOfType(TDECIMAL);
		boolean result5 = NODE_ONE.isOfType(ITEM_ONE_OR_MORE);
		boolean result6 = ANYATOMIC_ONE.isOfType(ITEM_ONE_OR_MORE);
		System.out.println(result + " " + result1 + " " + result2 + " "
				+ result3 + " " + result4 + " " + result5 + " " + result6);
		OXMLSequenceType type = OXMLSequenceType.createNodeType(2, 2);
		boolean result7 = type.isOfType(NODE_ZERO_OR_MORE);
		boolean result8 = type.isOfType(ITEM_ZERO_OR_MORE);
		boolean result9 = type.isOfType(ANYATOMIC_ZERO_OR_MORE);
		System.out.println(result7 + " " + result8 + " " + result9);
		type = TSTRING_ZERO_OR_ONE;
		System.out.println(type.getOccurence() + " " + type.getPrimitiveId());
		type = TDOUBLE;
		System.out.println(type.getOccurence() + " " + type.getPrimitiveId());
	}

	/**
	 * Item type without its quantifier: an exactly-one or empty type is returned as is, and any
	 * other gets an exactly-one copy.
	 */
	public FSType prime() {
		if ((occur == Occurs[1]) || (this == EMPTY_SEQUENCE))
			return this;
		return createSequenceType(this, 1);
	}

	/**
	 * Does nothing for this class.
	 */
	public void calculatePrime(FSPrimeChoiceType fspct) {
	}

	/**
	 * EMPTY_SEQUENCE reports ZERO_OR_ONE here, although getOccurence maps its occur mask to EMPTY.
	 */
	public int quantifier() {
		if (this == EMPTY_SEQUENCE) {
			return 2;
		}
		return getOccurence();
	}

	/**
	 * FSType instance test with the three-valued result of isOfStaticTypeIgnoreOccurence; keys of
	 * a kind other than 2 give 2. When the item test says always, the quantifiers must also
	 * satisfy FSTypeUtil.quantifierLessThan, otherwise the result is 2. When it does not and
	 * either side is generic, the reverse test decides: 1 if it also says never, otherwise 2.
	 */
	public int instanceOf(FSType keyFSType) {
		if (keyFSType.getKind() != 2) {
			return 2;
		}

		if (this == keyFSType) {
			return 0;
		}
		// Empty key: a type that allows zero items may be empty at run time (2), otherwise it
		// never is (1).
		if (keyFSType.isEmpty()) {
			return (occur & 0x1) == 1 ? 2 : 1;
		}

		OXMLSequenceType keyType = (OXMLSequenceType) keyFSType;
		// Empty source: accepted only if the key allows zero items.
		if (isEmpty()) {
			return (keyType.occur & 0x1) == 1 ? 0 : 1;
		}
		int status = isOfStaticTypeIgnoreOccurence(keyType);
		if (status == 0) {
			if (FSTypeUtil.quantifierLessThan(quantifier(), keyFSType
					.quantifier()))
				return 0;
			return 2;
		}
		if ((keyType.isAnyType()) || (isItemType()) || (isAnyAtomicType())
				|| (isNodeType()) || (isDocNodeType()))
			return keyType.isOfStaticTypeIgnoreOccurence(this) == 1 ? 1 : 2;
		return status;
	}

	/**
	 * Kind 2 identifies this class to FSType callers; instanceOf handles only keys of this kind.
	 */
	public int getKind() {
		return 2;
	}

	public boolean isEmpty() {
		return this == EMPTY_SEQUENCE;
	}

	public boolean isNone() {
		return false;
	}

	public void toString(StringBuffer sb) {
		toString(sb, true);
	}

	/**
	 * Writes sequence-type syntax: node(), anyAtomicType and item() by name, node kinds as a test
	 * holding the name or *, an optional type and ? when nillable, and value types by type name or
	 * primitive id; the quantifier is appended when withQuan is set. Example: ELEMENT_ZERO_OR_MORE
	 * gives element(*) followed by FSTypeUtil's suffix for quantifier 4.
	 */
	public void toString(StringBuffer sb, boolean withQuan) {
		if (isEmpty()) {
			sb.append("empty-sequence");
			return;
		}

		int quan = getOccurence();
		if (isNodeType()) {
			sb.append("node()");
		} else if (isAnyAtomicType()) {
			sb.append("anyAtomicType");
		} else if (isItemType()) {
			sb.append("item()");
		} else if (isNode()) {
			int nodekind = getNodeType();
			boolean isSchemaTest = isSchemaTest();
			boolean isDocumntType = false;
			boolean isElementOfDocumentType = false;
			switch (nodekind) {
			case 3:
			case 4:
				sb.append("text(");
				break;
			case 2:
				if (isSchemaTest)
					sb.append("schema-attribute(");
				else {
					sb.append("attribute(");
				}
				break;
			case 1:
				if (isSchemaTest)
					sb.append("schema-element(");
				else
					sb.append("element(");
				break;
			case 7:
				sb.append("processing-instruction(");
				break;
			case 8:
				sb.append("comment(");
				break;
			// With no name and a type that is absent or identical to the canonical untyped name,
			// no inner test is opened and only * appears in the parentheses; otherwise an inner
			// element( or schema-element( is opened and closed before the outer parenthesis.
			case 9:
			case 11:
			case 92:
				sb.append("document-node(");
				isDocumntType = true;
				if ((nodeName == null)
						&& ((typeName == null) || (typeName == FSTypeUtil.UNTYPED_QNAME)))
					break;
				if (isSchemaTest)
					sb.append("schema-element(");
				else {
					sb.append("element(");
				}
				isElementOfDocumentType = true;

			}

			if (nodeName != null)
				sb.append(nodeName.toString());
			else {
				sb.append("*");
			}
			if ((isDocumntType == false) || (isElementOfDocumentType == true)) {
				if (typeName != null) {
					sb.append(", ").append(typeName);
				} else if (typeNode != null) {
					sb.append(", ").append(typeNode.getQName());
				}
				if (nillable) {
					sb.append('?');
				}
				if (isElementOfDocumentType) {
					sb.append(')');
				}
			}
			sb.append(')');
		} else if (typeName != null) {
			sb.append(typeName.toString());
		} else {
			int typeId = getPrimitiveId();
			switch (typeId) {
			case 0:
				sb.append("xdt:untypedAtomic");
				break;
			case 20:
				sb.append("xdt:yearMonthDuration");
				break;
			case 21:
				sb.append("xdt:dayTimeDuration");
				break;
			case 22:
				sb.append("xs:integer");
				break;
			default:
				// sTypes is indexed by primitive id; ids 0, 20, 21 and 22 get their own prefixes
				// above.
				sb.append("xs:").append(sTypes[typeId]);
			}

		}

		if (withQuan)
			FSTypeUtil.appendQuanString(quan, sb);
	}

	/**
	 * True for types with no type constraint, such as those built from xs:anyType or with no type
	 * name.
	 */
	boolean isAnyType() {
		return (typeName == null) && (typeNode == null);
	}

	/**
	 * Either the resolved built-in untypedAtomic type or an unresolved xs:untyped name.
	 */
	boolean isUntyped() {
		return (typeNode == XSDSimpleType.untypedAtomic)
				|| ((typeNode == null) && (FSTypeUtil.UNTYPED_QNAME
						.equals(typeName)));
	}

	/**
	 * Elements are expected to be xs:untyped, while other nodes and values are expected to be
	 * xs:untypedAtomic.
	 */
	boolean isTypeNameUntyped() {
		if (isNode()) {
			return getNodeType() == 1 ? FSTypeUtil.UNTYPED_QNAME
					.equals(typeName)
					: FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeName);
		}
		return FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeName);
	}

	/**
	 * A paired document (92) also counts as document kind 9.
	 */
	boolean isNodeType(int nodeType) {
		if (!isNode())
			return false;
		int nt = getNodeType();
		return (nt == nodeType) || ((nt == 92) && (nodeType == 9));
	}

	/**
	 * Attribute, text, comment or processing-instruction kinds; getNodeType throws FOTY0021 for
	 * patterns it cannot decode, such as value types.
	 */
	boolean isATCPType() {
		if (isEmpty())
			return false;
		int kind = getNodeType();
		return (kind == 2) || (kind == 3) || (kind == 8) || (kind == 7);
	}

	private boolean isSchemaTest() {
		return (flag & SCHEMA_TEST) == SCHEMA_TEST;
	}

	private boolean isFlagSet(int bit) {
		return (flag & bit) == bit;
	}

	/**
	 * Flags are only ever added, never cleared.
	 */
	private void setFlag(int bit) {
		flag |= bit;
	}

	/**
	 * Mixes pattern with local parts only, so names that differ only in namespace hash alike.
	 */
	public int hashCode() {
		int i = pattern;
		if (nodeName != null) {
			i ^= nodeName.getLocalPart().hashCode();
		}
		if (typeName != null)
			i ^= typeName.getLocalPart().hashCode();
		return i;
	}

	/**
	 * Casts without a check, so ob must be an OXMLSequenceType; occur is part of the comparison.
	 */
	public boolean equals(Object ob) {
		return exactlyMatches((OXMLSequenceType) ob);
	}

	/**
	 * This class carries no attribute or child types: these hooks do nothing, and the getters
	 * below return null.
	 */
	public void addAttributeType(FSType attr, boolean addTypewithAtt) {
	}

	public void addChildrenType(FSType children, boolean addTypewithChild) {
	}

	public FSType getAttributeType() {
		return null;
	}

	public FSType getChildrenType() {
		return null;
	}

	/**
	 * Returns a copy with the same name and quantifier whose type is xs:untyped for elements and
	 * xs:untypedAtomic otherwise; types that are already untyped are returned unchanged.
	 * getNodeType throws FOTY0021 for patterns it cannot decode, such as most value types.
	 */
	OXMLSequenceType strip() {
		if (isUntyped()) {
			return this;
		}
		QName _typeName = getNodeType() == 1 ? FSTypeUtil.UNTYPED_QNAME
				: FSTypeUtil.UNTYPED_ATOMIC_QNAME;
		return createSequenceType(this, getOccurence(), nodeName, _typeName);
	}
}
