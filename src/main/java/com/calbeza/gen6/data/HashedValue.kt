/*
 * Wraps an Int code in a small key object and gathers, in the companion, a fixed table of such
 * keys together with the public names, reader functions and raw accessors that hand them out. A
 * caller takes a key from a public field or function and then looks it up in an AttributeSet,
 * either directly, through at(), or through one of the readers, which do that lookup for one fixed
 * key. Every key is built once, when the companion is first used, and nothing changes afterwards,
 * because the only state is the val code of each instance. Equality depends only on the code, so
 * table entries that repeat a code act as one key even though they are separate objects. Keys are
 * therefore compared with ==, not ===.
 */
package com.calbeza.gen6.data

// A value identified by an integer code; equality and hashing use only that code.
class HashedValue(private val hash : Int)
{

    companion object
    {
        // KEY_AB, KEY_AB_2 and KEY_AB_3 carry one code. A map filled under any of them is read
        // back with any other, because lookup goes through equals and hashCode. absentKey,
        // keyAB(), keyAB_2() and keyAB_3() hand these out, with absentKey and keyAB() returning
        // this first instance.
        private val KEY_AB = HashedValue(16706)
        private val KEY_AD = HashedValue(16708)
        // KEY_AP, KEY_AP_2 and KEY_AP_3 share a code. No public name in the block below points at
        // any of them, so callers reach them only through keyAP(), keyAP_2() and keyAP_3(), which
        // return three equal keys.
        private val KEY_AP = HashedValue(16720)
        private val KEY_AP_2 = HashedValue(16720)
        // Four entries carry this code: KEY_AS, KEY_AS_2, KEY_AS_3 and KEY_AS_4. altScoreKey() and
        // keyAS() return this first instance, and keyAS_2(), keyAS_3() and keyAS_4() return the
        // others. A score stored under any one of them is found under all four.
        private val KEY_AS = HashedValue(16723)
        private val KEY_AS_2 = HashedValue(16723)
        private val KEY_AA = HashedValue(16705)
        // amount, amountKey, amountKey(), amountText, of and keyAM() all hand out this instance.
        // keyAM_2() returns KEY_AM_2, a separate object with the same code, so it reads the same
        // attribute.
        private val KEY_AM = HashedValue(16717)
        private val KEY_AI = HashedValue(16713)
        private val KEY_AS_3 = HashedValue(16723)
        private val KEY_AT = HashedValue(16724)
        private val KEY_AO = HashedValue(16719)
        // KEY_FL, KEY_FL_2 and KEY_FL_3 share one code, and filterKey() returns this first one. A
        // filter attribute stored under filterKey() is therefore also found with keyFL(),
        // keyFL_2() or keyFL_3().
        private val KEY_FL = HashedValue(17996)
        private val KEY_AE = HashedValue(16709)
        private val KEY_AH = HashedValue(16712)
        private val KEY_AF = HashedValue(16710)
        private val KEY_AV = HashedValue(16726)
        private val KEY_AH_2 = HashedValue(16712)
        private val KEY_AU = HashedValue(16725)
        private val KEY_IA = HashedValue(18753)
        private val KEY_SD = HashedValue(21316)
        private val KEY_AM_2 = HashedValue(16717)
        private val KEY_PI = HashedValue(20553)
        private val KEY_AV_2 = HashedValue(16726)
        private val KEY_BG = HashedValue(16967)
        private val KEY_OB = HashedValue(20290)
        private val KEY_BS = HashedValue(16979)
        private val KEY_BL = HashedValue(16972)
        private val KEY_BO = HashedValue(16975)
        private val KEY_BF = HashedValue(16966)
        private val KEY_BE = HashedValue(16965)
        private val KEY_BF_2 = HashedValue(16966)
        private val KEY_BX = HashedValue(16984)
        private val KEY_BE_2 = HashedValue(16965)
        private val KEY_BE_3 = HashedValue(16965)
        private val KEY_BS_2 = HashedValue(16979)
        // bottomMargin, marginBottom and bottomKey() all return this instance. bottomKey() is a
        // margin code, not a padding one: PaddingBottom, paddingBottom and
        // bottomPaddingValue(data) use KEY_PB, which has a different code.
        private val KEY_MB = HashedValue(19778)
        // topMargin, marginTop and keyMT() return this instance. KEY_MT_2 repeats the code and is
        // reached through keyMT_2(). PaddingTop uses KEY_PT, so a top margin and a top padding are
        // two separate attributes.
        private val KEY_MT = HashedValue(19796)
        // Four entries repeat this code: KEY_BC, KEY_BC_2, KEY_BC_3 and KEY_BC_4. BACKGROUND,
        // backgroundColor(), backgroundColorKey, backgroundKey and keyBC() all return this first
        // one, and keyBC_2() to keyBC_4() return the others. All of them read the same attribute.
        private val KEY_BC = HashedValue(16963)
        private val KEY_FS = HashedValue(18003)
        // highlight, highlightKey() and keyHI() share this instance. KEY_HI_2 and KEY_HI_3 repeat
        // its code, so keyHI_2() and keyHI_3() find the same highlight value.
        private val KEY_HI = HashedValue(18505)
        private val KEY_HE = HashedValue(18501)
        private val KEY_RE = HashedValue(21061)
        private val KEY_TC = HashedValue(21571)
        private val KEY_BT = HashedValue(16980)
        private val KEY_CC = HashedValue(17219)
        private val KEY_BF_3 = HashedValue(16966)
        private val KEY_BH = HashedValue(16968)
        private val KEY_BC_2 = HashedValue(16963)
        // No other entry in the table repeats this code. LABEL_PART_1 and keyL1() are the only
        // ways to reach this attribute, and both return this same instance.
        private val KEY_L1 = HashedValue(19505)
        private val KEY_TB = HashedValue(21570)
        private val KEY_BB = HashedValue(16962)
        private val KEY_BI = HashedValue(16969)
        private val KEY_BI_2 = HashedValue(16969)
        private val KEY_C1 = HashedValue(17201)
        // KEY_T1, KEY_T1_2 and KEY_T1_3 share a code. FIRST_STEM_KEY and keyT1() give this
        // instance, and keyT1_2() and keyT1_3() give the other two. Used as keys, all three are
        // one.
        private val KEY_T1 = HashedValue(21553)
        private val KEY_C2 = HashedValue(17202)
        private val KEY_T2 = HashedValue(21554)
        private val KEY_FC = HashedValue(17987)
        // The same object serves as the Container record type and as the colour attribute (color,
        // colorKey, colorKey(), fontColour(), textColor, textColor(), textColorKey,
        // textColorKey()), and nothing in this class separates the two uses. KEY_CO_2 to KEY_CO_4
        // repeat the code.
        private val KEY_CO = HashedValue(17231)
        private val KEY_CH = HashedValue(17224)
        private val KEY_SA = HashedValue(21313)
        private val KEY_CN = HashedValue(17230)
        private val KEY_CE = HashedValue(17221)
        private val KEY_XB = HashedValue(22594)
        private val KEY_CL = HashedValue(17228)
        private val KEY_CS = HashedValue(17235)
        // stemKey(), classificationKey, CLASSIFICATION_ID and codeKey() all return this instance,
        // and KEY_CI_2 and KEY_CI_3 repeat its code. This differs from KEY_CL, which Scope,
        // CLASSIFICATION and classKey() use, so a classification record type and a classification
        // id read two separate attributes.
        private val KEY_CI = HashedValue(17225)
        private val KEY_CR = HashedValue(17234)
        private val KEY_ZW = HashedValue(23127)
        private val KEY_CA = HashedValue(17217)
        private val KEY_CC_2 = HashedValue(17219)
        private val KEY_DC = HashedValue(17475)
        private val KEY_BC_3 = HashedValue(16963)
        private val KEY_CB = HashedValue(17218)
        private val KEY_CB_2 = HashedValue(17218)
        private val KEY_CP = HashedValue(17232)
        private val KEY_CR_2 = HashedValue(17234)
        private val KEY_NC = HashedValue(20035)
        private val KEY_PN = HashedValue(20558)
        private val KEY_CO_2 = HashedValue(17231)
        private val KEY_CO_3 = HashedValue(17231)
        private val KEY_CX = HashedValue(17240)
        private val KEY_CN_2 = HashedValue(17230)
        private val KEY_CC_3 = HashedValue(17219)
        private val KEY_CM = HashedValue(17229)
        private val KEY_MC = HashedValue(19779)
        private val KEY_CC_4 = HashedValue(17219)
        private val KEY_CD = HashedValue(17220)
        private val KEY_CK = HashedValue(17227)
        // Group, groupKey, competitionKey, competitionKey() and keyCT() all return this one
        // object, so comparing them with === also holds.
        private val KEY_CT = HashedValue(17236)
        private val KEY_CF = HashedValue(17222)
        private val KEY_XL = HashedValue(22604)
        private val KEY_TD = HashedValue(21572)
        private val KEY_EC = HashedValue(17731)
        private val KEY_RM = HashedValue(21069)
        private val KEY_CI_2 = HashedValue(17225)
        private val KEY_CY = HashedValue(17241)
        private val KEY_CU = HashedValue(17237)
        private val KEY_UC = HashedValue(21827)
        private val KEY_CP_2 = HashedValue(17232)
        private val KEY_CP_3 = HashedValue(17232)
        private val KEY_CS_2 = HashedValue(17235)
        private val KEY_D1 = HashedValue(17457)
        private val KEY_D2 = HashedValue(17458)
        private val KEY_D3 = HashedValue(17459)
        private val KEY_D4 = HashedValue(17460)
        private val KEY_D5 = HashedValue(17461)
        private val KEY_DT = HashedValue(17492)
        private val KEY_DP = HashedValue(17488)
        private val KEY_DO = HashedValue(17487)
        private val KEY_OF = HashedValue(20294)
        private val KEY_HO = HashedValue(18511)
        private val KEY_LO = HashedValue(19535)
        // Root, rootKey, rootKey() and keyRO() share this instance. KEY_RO_2 repeats the code and
        // comes out of keyRO_2().
        private val KEY_RO = HashedValue(21071)
        private val KEY_DE = HashedValue(17477)
        private val KEY_DY = HashedValue(17497)
        private val KEY_IA_2 = HashedValue(18753)
        private val KEY_DA = HashedValue(17473)
        private val KEY_DN = HashedValue(17486)
        private val KEY_DR = HashedValue(17490)
        private val KEY_DX = HashedValue(17496)
        private val KEY_DC_2 = HashedValue(17475)
        private val KEY_DD = HashedValue(17476)
        private val KEY_DS = HashedValue(17491)
        private val KEY_DN_2 = HashedValue(17486)
        private val KEY_SN = HashedValue(21326)
        private val KEY_EW = HashedValue(17751)
        private val KEY_EP = HashedValue(17744)
        private val KEY_AB_2 = HashedValue(16706)
        private val KEY_BC_4 = HashedValue(16963)
        private val KEY_CO_4 = HashedValue(17231)
        private val KEY_CS_3 = HashedValue(17235)
        private val KEY_CS_4 = HashedValue(17235)
        private val KEY_HV = HashedValue(18518)
        private val KEY_CU_2 = HashedValue(17237)
        private val KEY_E1 = HashedValue(17713)
        private val KEY_E2 = HashedValue(17714)
        private val KEY_EM = HashedValue(17741)
        private val KEY_EW_2 = HashedValue(17751)
        private val KEY_CK_2 = HashedValue(17227)
        private val KEY_EE = HashedValue(17733)
        private val KEY_HC = HashedValue(18499)
        private val KEY_LC = HashedValue(19523)
        private val KEY_OU = HashedValue(20309)
        private val KEY_OK = HashedValue(20299)
        private val KEY_RS = HashedValue(21075)
        private val KEY_SE = HashedValue(21317)
        private val KEY_PU = HashedValue(20565)
        private val KEY_ES = HashedValue(17747)
        private val KEY_WF = HashedValue(22342)
        private val KEY_EM_2 = HashedValue(17741)
        private val KEY_TO = HashedValue(21583)
        private val KEY_EN = HashedValue(17742)
        private val KEY_EN_2 = HashedValue(17742)
        private val KEY_ET = HashedValue(17748)
        private val KEY_DI = HashedValue(17481)
        private val KEY_EC_2 = HashedValue(17731)
        private val KEY_ER = HashedValue(17746)
        private val KEY_EE_2 = HashedValue(17733)
        // Composite, fixtureKey, fixtureKey() and keyEV() all return this instance. A fixture
        // record and the Composite record type are therefore the same key.
        private val KEY_EV = HashedValue(17750)
        private val KEY_LC_2 = HashedValue(19523)
        private val KEY_EI = HashedValue(17737)
        private val KEY_EA = HashedValue(17729)
        private val KEY_ET_2 = HashedValue(17748)
        private val KEY_CB_3 = HashedValue(17218)
        private val KEY_CE_2 = HashedValue(17221)
        private val KEY_EC_3 = HashedValue(17731)
        private val KEY_XC = HashedValue(22595)
        private val KEY_EF = HashedValue(17734)
        private val KEY_EX = HashedValue(17752)
        private val KEY_ED = HashedValue(17732)
        private val KEY_XI = HashedValue(22601)
        private val KEY_EM_3 = HashedValue(17741)
        private val KEY_EP_2 = HashedValue(17744)
        private val KEY_ES_2 = HashedValue(17747)
        private val KEY_EL = HashedValue(17740)
        private val KEY_XT = HashedValue(22612)
        private val KEY_FA = HashedValue(17985)
        private val KEY_FE = HashedValue(17989)
        private val KEY_FE_2 = HashedValue(17989)
        private val KEY_FF = HashedValue(17990)
        private val KEY_AQ = HashedValue(16721)
        private val KEY_FK = HashedValue(17995)
        private val KEY_FO = HashedValue(17999)
        private val KEY_FM = HashedValue(17997)
        private val KEY_FN = HashedValue(17998)
        private val KEY_FQ = HashedValue(18001)
        private val KEY_FR = HashedValue(18002)
        private val KEY_CB_4 = HashedValue(17218)
        private val KEY_AH_3 = HashedValue(16712)
        private val KEY_AJ = HashedValue(16714)
        private val KEY_FL_2 = HashedValue(17996)
        private val KEY_FP = HashedValue(18000)
        private val KEY_AB_3 = HashedValue(16706)
        private val KEY_CD_2 = HashedValue(17220)
        private val KEY_FP_2 = HashedValue(18000)
        private val KEY_FW = HashedValue(18007)
        private val KEY_FI = HashedValue(17993)
        private val KEY_FS_2 = HashedValue(18003)
        private val KEY_FL_3 = HashedValue(17996)
        private val KEY_FD = HashedValue(17988)
        private val KEY_FO_2 = HashedValue(17999)
        private val KEY_FB = HashedValue(17986)
        private val KEY_FC_2 = HashedValue(17987)
        private val KEY_FV = HashedValue(18006)
        private val KEY_CG = HashedValue(17223)
        private val KEY_GO = HashedValue(18255)
        private val KEY_GR = HashedValue(18258)
        private val KEY_GP = HashedValue(18256)
        private val KEY_HA = HashedValue(18497)
        private val KEY_HD = HashedValue(18500)
        private val KEY_HS = HashedValue(18515)
        private val KEY_CR_3 = HashedValue(17234)
        private val KEY_HI_2 = HashedValue(18505)
        private val KEY_HE_2 = HashedValue(18501)
        private val KEY_HI_3 = HashedValue(18505)
        private val KEY_HY = HashedValue(18521)
        private val KEY_HW = HashedValue(18519)
        private val KEY_IB = HashedValue(18754)
        private val KEY_IC = HashedValue(18755)
        private val KEY_I2 = HashedValue(18738)
        // Id, id, idKey, idKey(), instance, topicKey, topicKey(), TOPIC_ID and keyID() all return
        // this one instance, and the readers b(data) and readIdentifier(data) look this code up.
        // No other table entry repeats it.
        private val KEY_ID = HashedValue(18756)
        private val KEY_IM = HashedValue(18765)
        private val KEY_IG = HashedValue(18759)
        private val KEY_SI = HashedValue(21321)
        private val KEY_IM_2 = HashedValue(18765)
        private val KEY_IN = HashedValue(18766)
        private val KEY_HU = HashedValue(18517)
        // Six entries repeat this code: KEY_ST and KEY_ST_2 to KEY_ST_6. status, status(), Status,
        // statusKey, statusKey(), status1, stateKey(), offerStatus, offerStatus() and keyST()
        // return this first one, and keyST_2() to keyST_6() return the rest.
        private val KEY_ST = HashedValue(21332)
        private val KEY_BT_2 = HashedValue(16980)
        private val KEY_IQ = HashedValue(18769)
        private val KEY_IU = HashedValue(18773)
        private val KEY_IS = HashedValue(18771)
        private val KEY_IN_2 = HashedValue(18766)
        private val KEY_LC_3 = HashedValue(19523)
        private val KEY_LD = HashedValue(19524)
        private val KEY_LE = HashedValue(19525)
        private val KEY_LF = HashedValue(19526)
        private val KEY_LP = HashedValue(19536)
        private val KEY_LQ = HashedValue(19537)
        private val KEY_LR = HashedValue(19538)
        private val KEY_LB = HashedValue(19522)
        private val KEY_LA = HashedValue(19521)
        private val KEY_LI = HashedValue(19529)
        private val KEY_LJ = HashedValue(19530)
        // The five readers linkUrl, linkValue, getHref, tapLink and readFirstLinkUrl all read this
        // code, and link, linkKey, linkKey() and keyLK() name it. secondLinkUrl is KEY_LJ, a
        // different attribute, and no reader here reads it.
        private val KEY_LK = HashedValue(19531)
        private val KEY_LL = HashedValue(19532)
        private val KEY_LH = HashedValue(19528)
        private val KEY_LG = HashedValue(19527)
        // KEY_PD and KEY_PD_2 to KEY_PD_6 share this code. PageData, pageKey and keyPD() return
        // this first instance, and buildPageData(data) and readPageData(data) read it. The
        // numbered accessors keyPD_2() to keyPD_6() return equal keys.
        private val KEY_PD = HashedValue(20548)
        private val KEY_IA_3 = HashedValue(18753)
        private val KEY_IR = HashedValue(18770)
        private val KEY_IF = HashedValue(18758)
        private val KEY_IP = HashedValue(18768)
        private val KEY_HZ = HashedValue(18522)
        private val KEY_DM = HashedValue(17485)
        private val KEY_DR_2 = HashedValue(17490)
        private val KEY_IB_2 = HashedValue(18754)
        private val KEY_UV = HashedValue(21846)
        private val KEY_IO = HashedValue(18767)
        private val KEY_JY = HashedValue(19033)
        private val KEY_JN = HashedValue(19022)
        private val KEY_KC = HashedValue(19267)
        private val KEY_KI = HashedValue(19273)
        private val KEY_LA_2 = HashedValue(19521)
        private val KEY_LR_2 = HashedValue(19538)
        private val KEY_LB_2 = HashedValue(19522)
        private val KEY_LT = HashedValue(19540)
        // TopLevel and keyTL() return this instance. keyTL_2() returns KEY_TL_2, which equals it
        // by code.
        private val KEY_TL = HashedValue(21580)
        private val KEY_LP_2 = HashedValue(19536)
        private val KEY_LM = HashedValue(19533)
        private val KEY_GC = HashedValue(18243)
        private val KEY_GM = HashedValue(18253)
        private val KEY_MW = HashedValue(19799)
        private val KEY_MA = HashedValue(19777)
        private val KEY_HM = HashedValue(18509)
        private val KEY_MC_2 = HashedValue(19779)
        // BranchGroup, marketGroupKey() and keyMG() share this instance, so a market group record
        // and the BranchGroup record type are one key.
        private val KEY_MG = HashedValue(19783)
        private val KEY_4Q = HashedValue(13393)
        private val KEY_PR = HashedValue(20562)
        private val KEY_MN = HashedValue(19790)
        private val KEY_MY = HashedValue(19801)
        private val KEY_MR = HashedValue(19794)
        private val KEY_MT_2 = HashedValue(19796)
        private val KEY_MI = HashedValue(19785)
        private val KEY_PG = HashedValue(20551)
        private val KEY_VC = HashedValue(22083)
        private val KEY_SV = HashedValue(21334)
        private val KEY_XY = HashedValue(22617)
        private val KEY_MD = HashedValue(19780)
        private val KEY_S1 = HashedValue(21297)
        private val KEY_S2 = HashedValue(21298)
        private val KEY_S3 = HashedValue(21299)
        private val KEY_S4 = HashedValue(21300)
        private val KEY_S5 = HashedValue(21301)
        private val KEY_S6 = HashedValue(21302)
        private val KEY_S7 = HashedValue(21303)
        private val KEY_S8 = HashedValue(21304)
        private val KEY_MF = HashedValue(19782)
        private val KEY_ML = HashedValue(19788)
        private val KEY_MP = HashedValue(19792)
        private val KEY_MB_2 = HashedValue(19778)
        private val KEY_MV = HashedValue(19798)
        private val KEY_MS = HashedValue(19795)
        private val KEY_MP_2 = HashedValue(19792)
        private val KEY_PP = HashedValue(20560)
        private val KEY_MM = HashedValue(19789)
        private val KEY_CI_3 = HashedValue(17225)
        private val KEY_C1_2 = HashedValue(17201)
        private val KEY_C2_2 = HashedValue(17202)
        private val KEY_C3 = HashedValue(17203)
        private val KEY_T1_2 = HashedValue(21553)
        private val KEY_T2_2 = HashedValue(21554)
        private val KEY_T3 = HashedValue(21555)
        private val KEY_LW = HashedValue(19543)
        private val KEY_MM_2 = HashedValue(19789)
        private val KEY_MP_3 = HashedValue(19792)
        private val KEY_MR_2 = HashedValue(19794)
        private val KEY_MU = HashedValue(19797)
        private val KEY_ME = HashedValue(19781)
        private val KEY_AH_4 = HashedValue(16712)
        private val KEY_N2 = HashedValue(20018)
        // label, label(), labelKey, labelKey(), name, Name, nameKey, nameKey(),
        // fallbackTitleKey(), attributeKey() and keyNA() return this instance, and
        // buildFallback(data) reads it. parentNameKey is KEY_PC, a different code, so a parent's
        // name is not read through any of these.
        private val KEY_NA = HashedValue(20033)
        private val KEY_TB_2 = HashedValue(21570)
        private val KEY_NV = HashedValue(20054)
        private val KEY_NT = HashedValue(20052)
        private val KEY_NF = HashedValue(20038)
        private val KEY_NS = HashedValue(20051)
        private val KEY_NH = HashedValue(20040)
        private val KEY_NG = HashedValue(20039)
        private val KEY_NM = HashedValue(20045)
        private val KEY_NR = HashedValue(20050)
        private val KEY_PX = HashedValue(20568)
        private val KEY_NB = HashedValue(20034)
        private val KEY_OD = HashedValue(20292)
        private val KEY_OH = HashedValue(20296)
        private val KEY_OO = HashedValue(20303)
        private val KEY_OB_2 = HashedValue(20290)
        private val KEY_OC = HashedValue(20291)
        private val KEY_OE = HashedValue(20293)
        private val KEY_OI = HashedValue(20297)
        private val KEY_OI_2 = HashedValue(20297)
        private val KEY_OT = HashedValue(20308)
        private val KEY_OL = HashedValue(20300)
        private val KEY_OP = HashedValue(20304)
        private val KEY_BO_2 = HashedValue(16975)
        private val KEY_OB_3 = HashedValue(20290)
        private val KEY_FD_2 = HashedValue(17988)
        private val KEY_OP_2 = HashedValue(20304)
        private val KEY_OR = HashedValue(20306)
        private val KEY_OT_2 = HashedValue(20308)
        private val KEY_PS = HashedValue(20563)
        // This entry has no public name and is reached only through key_V().
        private val KEY__V = HashedValue(24406)
        private val KEY_PD_2 = HashedValue(20548)
        private val KEY_PC = HashedValue(20547)
        private val KEY_PG_2 = HashedValue(20551)
        private val KEY_PF = HashedValue(20550)
        private val KEY_IP_2 = HashedValue(18768)
        private val KEY_PC_2 = HashedValue(20547)
        private val KEY_PA = HashedValue(20545)
        private val KEY_PE = HashedValue(20549)
        private val KEY_P1 = HashedValue(20529)
        private val KEY_P2 = HashedValue(20530)
        private val KEY_PC_3 = HashedValue(20547)
        private val KEY_PS_2 = HashedValue(20563)
        private val KEY_PY = HashedValue(20569)
        private val KEY_PG_3 = HashedValue(20551)
        private val KEY_PE_2 = HashedValue(20549)
        private val KEY_PR_2 = HashedValue(20562)
        private val KEY_PY_2 = HashedValue(20569)
        private val KEY_PW = HashedValue(20567)
        private val KEY_PM = HashedValue(20557)
        private val KEY_PK = HashedValue(20555)
        private val KEY_PD_3 = HashedValue(20548)
        private val KEY_PH = HashedValue(20552)
        private val KEY_PH_2 = HashedValue(20552)
        private val KEY_TO_2 = HashedValue(21583)
        // LABEL_PART_3 and key3P() share this instance. The four label parts carry four different
        // codes (KEY_L1, KEY_N2, KEY_3P, KEY_4Q), so they read four separate attributes.
        private val KEY_3P = HashedValue(13136)
        private val KEY_PD_4 = HashedValue(20548)
        private val KEY_PO = HashedValue(20559)
        private val KEY_PI_2 = HashedValue(20553)
        private val KEY_PD_5 = HashedValue(20548)
        private val KEY_ST_2 = HashedValue(21332)
        private val KEY_HV_2 = HashedValue(18518)
        private val KEY_LM_2 = HashedValue(19533)
        private val KEY_LN = HashedValue(19534)
        private val KEY_HT = HashedValue(18516)
        private val KEY_PR_3 = HashedValue(20562)
        private val KEY_PP_2 = HashedValue(20560)
        private val KEY_PS_3 = HashedValue(20563)
        private val KEY_PO_2 = HashedValue(20559)
        private val KEY_PT = HashedValue(20564)
        private val KEY_PO_3 = HashedValue(20559)
        private val KEY_PR_4 = HashedValue(20562)
        private val KEY_PV = HashedValue(20566)
        private val KEY_LS = HashedValue(19539)
        private val KEY_PP_3 = HashedValue(20560)
        private val KEY_PT_2 = HashedValue(20564)
        private val KEY_PF_2 = HashedValue(20550)
        private val KEY_BD = HashedValue(16964)
        private val KEY_PD_6 = HashedValue(20548)
        private val KEY_PB = HashedValue(20546)
        private val KEY_PF_3 = HashedValue(20550)
        private val KEY_PT_3 = HashedValue(20564)
        private val KEY_QF = HashedValue(20806)
        private val KEY_QM = HashedValue(20813)
        private val KEY_QI = HashedValue(20809)
        private val KEY_RI = HashedValue(21065)
        private val KEY_RD = HashedValue(21060)
        private val KEY_RO_2 = HashedValue(21071)
        private val KEY_RA = HashedValue(21057)
        private val KEY_AE_2 = HashedValue(16709)
        private val KEY_RC = HashedValue(21059)
        private val KEY_RR = HashedValue(21074)
        private val KEY_RG = HashedValue(21063)
        private val KEY_RS_2 = HashedValue(21075)
        private val KEY_US = HashedValue(21843)
        private val KEY_RI_2 = HashedValue(21065)
        private val KEY_RT = HashedValue(21076)
        private val KEY_CV = HashedValue(17238)
        private val KEY_RV = HashedValue(21078)
        private val KEY_RC_2 = HashedValue(21059)
        private val KEY_RN = HashedValue(21070)
        private val KEY_RS_3 = HashedValue(21075)
        private val KEY_DI_2 = HashedValue(17481)
        private val KEY_SF = HashedValue(21318)
        // Score, Scores, scoreKey, scoreKey(), Section and keySC() all return this one instance,
        // so the Section record type and the score attribute share a code. KEY_SC_2 and KEY_SC_3
        // repeat it.
        private val KEY_SC = HashedValue(21315)
        private val KEY_SB = HashedValue(21314)
        private val KEY_BS_3 = HashedValue(16979)
        private val KEY_SL = HashedValue(21324)
        private val KEY_SC_2 = HashedValue(21315)
        private val KEY_SW = HashedValue(21335)
        private val KEY_SE_2 = HashedValue(21317)
        private val KEY_MO = HashedValue(19791)
        private val KEY_SI_2 = HashedValue(21321)
        private val KEY_SD_2 = HashedValue(21316)
        private val KEY_LS_2 = HashedValue(19539)
        private val KEY_SB_2 = HashedValue(21314)
        private val KEY_MS_2 = HashedValue(19795)
        private val KEY_MC_3 = HashedValue(19779)
        private val KEY_SH = HashedValue(21320)
        private val KEY_SF_2 = HashedValue(21318)
        private val KEY_XP = HashedValue(22608)
        private val KEY_SS = HashedValue(21331)
        private val KEY_HP = HashedValue(18512)
        private val KEY_ST_3 = HashedValue(21332)
        private val KEY_SE_3 = HashedValue(21317)
        private val KEY_SR = HashedValue(21330)
        private val KEY_SI_3 = HashedValue(21321)
        private val KEY_SC_3 = HashedValue(21315)
        private val KEY_SL_2 = HashedValue(21324)
        private val KEY_ST_4 = HashedValue(21332)
        private val KEY_SW_2 = HashedValue(21335)
        private val KEY_LG_2 = HashedValue(19527)
        private val KEY_SB_3 = HashedValue(21314)
        private val KEY_SF_3 = HashedValue(21318)
        private val KEY_SR_2 = HashedValue(21330)
        private val KEY_ST_5 = HashedValue(21332)
        private val KEY_SU = HashedValue(21333)
        private val KEY_SM = HashedValue(21325)
        private val KEY_ST_6 = HashedValue(21332)
        private val KEY_AE_3 = HashedValue(16709)
        private val KEY_AC = HashedValue(16707)
        private val KEY_AP_3 = HashedValue(16720)
        private val KEY_AT_2 = HashedValue(16724)
        private val KEY_SG = HashedValue(21319)
        private val KEY_TP = HashedValue(21584)
        private val KEY_SZ = HashedValue(21338)
        private val KEY_SP = HashedValue(21328)
        private val KEY_TM = HashedValue(21581)
        // SY, syCode, syCode(), marketTypeId(), moduleTypeKey(), componentName, pageType,
        // PAGE_TYPE and keySY() all return this instance, and f(data) reads it. No other entry
        // repeats the code.
        private val KEY_SY = HashedValue(21337)
        private val KEY_SP_2 = HashedValue(21328)
        private val KEY_SU_2 = HashedValue(21333)
        private val KEY_SU_3 = HashedValue(21333)
        private val KEY_SS_2 = HashedValue(21331)
        private val KEY_SA_2 = HashedValue(21313)
        private val KEY_TD_2 = HashedValue(21572)
        // Every name in the texts group that the block comment lists as TX resolves to this
        // instance, and readText(data) reads it. KEY_TX_2 repeats the code and is reached through
        // keyTX_2().
        private val KEY_TX = HashedValue(21592)
        private val KEY_TR = HashedValue(21586)
        private val KEY_TE = HashedValue(21573)
        private val KEY_TC_2 = HashedValue(21571)
        private val KEY_AS_4 = HashedValue(16723)
        private val KEY_TG = HashedValue(21575)
        private val KEY_TD_3 = HashedValue(21572)
        private val KEY_XI_2 = HashedValue(22601)
        private val KEY_ED_2 = HashedValue(17732)
        private val KEY_EX_2 = HashedValue(17752)
        private val KEY_AD_2 = HashedValue(16708)
        private val KEY_TE_2 = HashedValue(21573)
        private val KEY_T1_3 = HashedValue(21553)
        private val KEY_T2_3 = HashedValue(21554)
        private val KEY_T3_2 = HashedValue(21555)
        private val KEY_T4 = HashedValue(21556)
        private val KEY_T5 = HashedValue(21557)
        private val KEY_T6 = HashedValue(21558)
        private val KEY_T7 = HashedValue(21559)
        private val KEY_TM_2 = HashedValue(21581)
        private val KEY_ZA = HashedValue(23105)
        private val KEY_TA = HashedValue(21569)
        private val KEY_TP_2 = HashedValue(21584)
        private val KEY_TM_3 = HashedValue(21581)
        private val KEY_TS = HashedValue(21587)
        private val KEY_TI = HashedValue(21577)
        private val KEY_TT = HashedValue(21588)
        private val KEY_TU = HashedValue(21589)
        private val KEY_RX = HashedValue(21080)
        // topic, topicId, initialTopicKey and keyIT() return this instance, and k(data) reads it.
        // TOPIC_ID and topicKey hold KEY_ID instead, a different code.
        private val KEY_IT = HashedValue(18772)
        private val KEY_TL_2 = HashedValue(21580)
        private val KEY_TX_2 = HashedValue(21592)
        private val KEY_TR_2 = HashedValue(21586)
        private val KEY_TF = HashedValue(21574)
        private val KEY_TS_2 = HashedValue(21587)
        private val KEY_TN = HashedValue(21582)
        private val KEY_TV = HashedValue(21590)
        private val KEY_TK = HashedValue(21579)
        private val KEY__T = HashedValue(24404)
        private val KEY_RT_2 = HashedValue(21076)
        private val KEY_BT_3 = HashedValue(16980)
        private val KEY_UF = HashedValue(21830)
        private val KEY_UR = HashedValue(21842)
        private val KEY_UB = HashedValue(21826)
        private val KEY_VA = HashedValue(22081)
        private val KEY_VI = HashedValue(22089)
        private val KEY_VS = HashedValue(22099)
        private val KEY_VD = HashedValue(22084)
        private val KEY_VR = HashedValue(22098)
        private val KEY_VL = HashedValue(22092)
        private val KEY_VT = HashedValue(22100)
        private val KEY_WB = HashedValue(22338)
        private val KEY_WB_2 = HashedValue(22338)
        private val KEY_WT = HashedValue(22356)
        private val KEY_WL = HashedValue(22348)
        private val KEY_WI = HashedValue(22345)
        private val KEY_WI_2 = HashedValue(22345)
        private val KEY_WI_3 = HashedValue(22345)
        private val KEY_WM = HashedValue(22349)
        private val KEY_WS = HashedValue(22355)
        private val KEY_3W = HashedValue(13143)
        private val KEY_WG = HashedValue(22343)
        private val KEY_TB_3 = HashedValue(21570)
        private val KEY_TC_3 = HashedValue(21571)
        private val KEY_TA_2 = HashedValue(21569)
        // KEY_KR and KEY_SQ have no keyXX() accessor. cardRemovalTimeoutKey and
        // swipeTopicsEnabledKey are their only public names.
        private val KEY_KR = HashedValue(19282)
        private val KEY_SQ = HashedValue(21329)

        /*
         * Names callers use for record types and attributes, each bound to one of the codes above.
         * What ties each name to its code:
         * - codes the code spells out: SY (SY, the view/module class selector), IT (the topic of a
         *   pulled message, "IT=<topic>;" in PullDataProcessor), PD (page data, the pd= of a pull;
         *   six constants share it), S1..S8 (SortOrderLookup maps "S1" to s1Key() ...).
         * - ID for Id: TopicMessageParser finds stored stems by their Id, and StemRegistry stores
         *   them under topicKey(), so topicKey() is the Id code as well.
         * - code families with a digit for numbered names: T1/T2/T3 (each held by three constants)
         *   for CompositeStem's FIRST/SECOND/THIRD_STEM_KEY lists, L1, N2, 3P, 4Q for
         *   LABEL_PART_1..4, D1..D5 for the first..fourth keys and suffix of an event topic.
         * - codes shared by several constants for names with one meaning: ST (six, status), BC (four,
         *   background colour), CO (four, colour), AM (amount), OI (offer id), WI (three, width).
         * - otherwise the letters of the name. The record types follow the sports tree the parser
         *   builds: Scope CL (classification) > TopLevel TL > Group CT (competition) > SubGroup SG >
         *   Composite EV (event, fixture) > BranchGroup MG (market group) > Branch MA (market) >
         *   LeafGroup PG > Leaf PA (participant).
         * Names that callers use for the same thing share its code. The table (name code):
         *   record types (Stem.key / the 2-byte key that opens a record):
         *     Scope CL; CLASSIFICATION CL; TopLevel TL; Group CT; groupKey CT; competitionKey CT;
         *     SubGroup SG; Composite EV; fixtureKey EV; CompositeLink EL; BranchGroup MG;
         *     marketGroupKey MG; Branch MA; LeafGroup PG; Leaf PA; LeafDetail PV; ChildList CH;
         *     ChildListItem CK; ExtraList XL; ExtraListItem XI; DetailSet DS; DetailGroup DC;
         *     DetailItem DI; Nested NB; NestedSection NS; NestedGroup NG; NestedList NT; NestedItem NM;
         *     Header HA; Section SC; SubSection SS; SectionItem SI; Root RO; rootKey RO; RootEntry RE;
         *     Container CO; ContainerEntry CE; ContainerItem CM; FIRST_STEM_KEY T1; SECOND_STEM_KEY T2;
         *     THIRD_STEM_KEY T3; overviewKey OO; leagueKey LG; classificationGroup CG;
         *     competitionsKey CP; excludedKey XB; newCustomerKey NC;
         *   identity, topics, ordering:
         *     Id ID; id ID; idKey ID; instance ID; GroupId GR; ItemId IO; GroupItemId GP; topicKey ID;
         *     topic IT; topicId IT; TOPIC_ID ID; initialTopicKey IT; sessionKey US; orderKey OR;
         *     ORDER OR; Order OR; sortKey OR; INDEX IN; index IN; INSERT_INDEX IS; PageData PD;
         *     pageKey PD; endpoint EP; conditions CB; priority PY; key KI; KEY KI; stemKey CI;
         *     classificationKey CI; CLASSIFICATION_ID CI; linkedId LD; menuIdKey MN; derivedKey DR;
         *     codeKey CI; sourceKey DO;
         *   filters, tags, tokens:
         *     FilterText FI; filterKey FL; FilterResetPrimary FA; FilterResetSecondary FB;
         *     FilterResetTertiary FD; TagText TG; tagsKey TG; TagMatch TM; Token TK; TokenCode TC;
         *   SY: the code that picks a view, module or page class:
         *     SY SY; syCode SY; f SY; marketTypeId SY; moduleTypeKey SY; componentName SY; pageType SY;
         *     PAGE_TYPE SY; userMsgPageType UB; Type TA; type TA; typeKey TA; TypeCode TD;
         *     DISPLAY_TYPE DY; displayCode DY; displayKey DP; Mode MD; modeKey MD;
         *   texts:
         *     text TX; Text TX; textKey TX; defaultText TX; defaultValue TX; defaultAttribute TX;
         *     defaultNameKey TX; stemAttributeName TX; stemAttributeKey TX; attributeName TX;
         *     attributeNameKey TX; formattedLine TX; label NA; labelKey NA; name NA; Name NA;
         *     nameKey NA; fallbackTitleKey NA; attributeKey NA; parentNameKey PC; title TI;
         *     titleKey TI; titleOf TI; popupTitle TI; COMPETITION CN; secondaryText TE;
         *     secondaryTextKey TE; pairedText P2; statusText SR; subTitleKey SV; popupSubtitleKey PU;
         *     holdButtonTextKey HU; loggedInLabel LI; loggedOutLabel LO; body BO; symbol CS;
         *     additionalTextKey AT; hash AT; fixtureTextKey ET; raceNameKey RN; GROUP_HEADER HE;
         *   status:
         *     status ST; Status ST; statusKey ST; status1 ST; stateKey ST; offerStatus ST;
         *     highlight HI; highlightKey HI; enabledKey EN; excludeKey EX; suppressed SH; hiddenKey HD;
         *     flagKey FK; fixtureFlagKey EF; inPlayKey IP; inPlayFlag IP; ShareEnabled SE; WELCOME WS;
         *     BANNER BB; animatedFlag AF;
         *   scores and stats:
         *     Score SC; Scores SC; scoreKey SC; ScoreDetail SD; SubScore SU; shortScoreKey SL;
         *     altScoreKey AS; fallbackScoreKey SM; pointsKey PS; goalsKey GO; dashKey DD;
         *     participantsKey PP; positionKey PO; periodKey PE; reverseKey RV; absentKey AB;
         *     startTimeKey ES; startTimeEnabledKey EE; timeEnabledKey TT; timeOffsetKey TO;
         *     timeScaleKey TU; valueKey VA; valueOf VA; fractionKey FR; updateKey UC;
         *     windowMarketLineKey WL; marketReferenceKey MR; mapAdvantageKey MP; neutralVenueKey NV;
         *     audioKey AU; videoKey VI; charityKey CR; lateralKey LA;
         *   sport hierarchy attributes:
         *     classKey CL; regionKey RG; eventKey EI; marketKey ME; sportKey SP; sportId SP;
         *     leadKey LE; firstKey D1; secondKey D2; thirdKey D3; fourthKey D4; getPackageId D4;
         *     packageIdOf D4; suffixKey D5; breadCrumbKey BD; bookClosesKey BX; closeTimeKey CX;
         *     getTime RT; dateTimeKey DT; s1Key S1; s2Key S2; s3Key S3; s4Key S4; s5Key S5; s6Key S6;
         *     s7Key S7; s8Key S8; LABEL_PART_1 L1; LABEL_PART_2 N2; LABEL_PART_3 3P; LABEL_PART_4 4Q;
         *     LABEL_SUFFIX LL; PARENT_LABEL_SUFFIX LB;
         *   offers and amounts:
         *     amount AM; amountKey AM; amountText AM; of AM; maxAmountKey MM; qualifiedAmountKey QM;
         *     currentValueKey CV; currVal CV; fullVal FV; targetValueKey TV; totalPerYearAmount TP;
         *     perReferralAmount RA; referralsRemaining RR; referralOfferIdKey RI; offerId OI;
         *     offerIdKey OI; offerText OT; offerTextAttribute OT; offersText OT; OffersText OT;
         *     offerTexts OT; offerDesc OD; offerDescription OD; offerTerms TR; terms TR;
         *     termsTextKey TR; offerSubHeading OH; claimedKey CD; showClaimKey CA; showNewKey NF;
         *     counter CU; countKey CC; detailKey DE; dataKey DA; versionKey VR;
         *     deferredLinkJumpMessage DM; maximumInactivityTime MI; b ID; buildString TN;
         *   links:
         *     link LK; linkKey LK; linkUrl LK; linkValue LK; getHref LK; tapLink LK; altKey AJ;
         *     getAltLinkKey AJ; getLinkSuffixKey LF; firstLinkSuffix LF; getAltLinkSuffixKey AQ;
         *     secondLinkUrl LJ; secondLinkSuffix LQ; urlPath UR; subdomain HO; subdomainKey HO;
         *     hostKey HO; pathKey PH; suspendPath HS; site SW; PropertyName PN; propertyKey PN;
         *   images and colours:
         *     IconName IC; icon IC; iconImage IC; imageUrl IM; imageKey IM; bannerImage IM; color CO;
         *     colorKey CO; fontColour CO; textColor CO; textColorKey CO; BACKGROUND BC;
         *     backgroundColor BC; backgroundColorKey BC; backgroundKey BC; gradientKey GC;
         *   fonts:
         *     fontSize FS; fontSizeKey FS; textSize FS; sizeKey FS; smallFontSize SZ;
         *     smallTextSizeKey SZ; fallbackSizeKey SZ; largeTextSizeKey LT; fontWeight FW;
         *     fontWeightKey FW; weightKey FW; fontFamilyKey FF; letterSpacing LS; letterSpacingKey LS;
         *     textLetter LS; lineSpacingKey LH; textShadow TS; textBold TB; textAlignment AI;
         *     alignKey AI;
         *   layout:
         *     spacing SA; spacingKey SA; margins MS; topMargin MT; marginTop MT; bottomMargin MB;
         *     marginBottom MB; bottomKey MB; leftMargin ML; leftKey ML; rightMargin RM; rightKey RM;
         *     PaddingTop PT; topPadding PT; resolve PT; PaddingBottom PB; paddingBottom PB;
         *     bottomPaddingValue PB; PaddingLeft LP; PaddingRight PR; PaddingX PW; layoutPadding PX;
         *     paddingFrom PF; spanFrom SF; spanTo TF; composite CF; width WI; widthKey WI;
         *     wideWidth WT; narrowWidth WM; widthBreakpoint WB; widthThresholdKey WB; minWidth MW;
         *     maxWidth WG; autoWidth AA; height HT; heightKey HT; stringValue HT;
         *   configuration (ConfigWatcher) keys:
         *     configKey WF; configFlagKey IF; skeletonKey XT; screenshotEnabledKey SN;
         *     myBetsEnabled MY; mybetsEnabledKey MY; counterLoggingEnabledKey LC; pushBalanceKey BL;
         *     countryListKey CY; freebetsAvailable FE; cardRemovalTimeoutKey KR (seconds a closing card
         *     waits for the page's render end); swipeTopicsEnabledKey SQ ("1" lets cards swipe sideways);
         * Readers (last block) read one of these attributes from a stem's data. Besides the names
         * callers write as HashedValue.titleOf(data), it holds the readers other callers name:
         * k IT; findTitle, title, readTitle, getTitle, build TI; findValue, valueFrom VA;
         * readIdentifier ID; buildPageData, readPageData PD; heightOf, getValueOf HT;
         * readFirstLinkUrl LK; readText TX; buildMessage RT (a race's time, as getTime);
         * buildFallback NA.
         * The configuration keys are looked up in ConfigWatcher's attribute set, not in stems.
         * create() gives the empty key (code 0) that an attribute view starts with. Properties are
         * @JvmField because names differing only in case (Id/id, Status/status) would otherwise
         * clash as getters.
         */
        @JvmField val Scope = KEY_CL
        // CLASSIFICATION is the same object as Scope, classKey() and keyCL(). CLASSIFICATION_ID
        // holds KEY_CI, so the two names with the same stem read different attributes.
        @JvmField val CLASSIFICATION = KEY_CL
        @JvmField val TopLevel = KEY_TL
        @JvmField val Group = KEY_CT
        @JvmField val groupKey = KEY_CT
        @JvmField val competitionKey = KEY_CT
        // Kotlin allows a property and a function with the same name. With @JvmField the property
        // becomes a bare static field on HashedValue, and @JvmStatic puts the function beside it,
        // so Java sees competitionKey as a field and competitionKey() as a method. Both return
        // KEY_CT, so callers may switch between them freely.
        @JvmStatic fun competitionKey() = KEY_CT
        @JvmField val SubGroup = KEY_SG
        @JvmField val Composite = KEY_EV
        @JvmField val fixtureKey = KEY_EV
        @JvmStatic fun fixtureKey() = KEY_EV
        @JvmField val CompositeLink = KEY_EL
        @JvmField val BranchGroup = KEY_MG
        @JvmStatic fun marketGroupKey() = KEY_MG
        @JvmField val Branch = KEY_MA
        @JvmField val LeafGroup = KEY_PG
        @JvmField val Leaf = KEY_PA
        @JvmField val LeafDetail = KEY_PV
        @JvmField val ChildList = KEY_CH
        @JvmField val ChildListItem = KEY_CK
        @JvmField val ExtraList = KEY_XL
        @JvmField val ExtraListItem = KEY_XI
        @JvmField val DetailSet = KEY_DS
        @JvmField val DetailGroup = KEY_DC
        @JvmField val DetailItem = KEY_DI
        @JvmField val Nested = KEY_NB
        @JvmField val NestedSection = KEY_NS
        @JvmField val NestedGroup = KEY_NG
        @JvmField val NestedList = KEY_NT
        @JvmField val NestedItem = KEY_NM
        @JvmField val Header = KEY_HA
        @JvmField val Section = KEY_SC
        @JvmField val SubSection = KEY_SS
        @JvmField val SectionItem = KEY_SI
        @JvmField val Root = KEY_RO
        @JvmField val rootKey = KEY_RO
        @JvmStatic fun rootKey() = KEY_RO
        @JvmField val RootEntry = KEY_RE
        @JvmField val Container = KEY_CO
        @JvmField val ContainerEntry = KEY_CE
        @JvmField val ContainerItem = KEY_CM
        // FIRST_STEM_KEY, SECOND_STEM_KEY and THIRD_STEM_KEY take the first entry of the KEY_T1,
        // KEY_T2 and KEY_T3 groups. Because the suffixed copies equal them, a stem stored under
        // keyT2_2() or keyT3_2() still matches these.
        @JvmField val FIRST_STEM_KEY = KEY_T1
        @JvmField val SECOND_STEM_KEY = KEY_T2
        @JvmField val THIRD_STEM_KEY = KEY_T3
        @JvmStatic fun overviewKey() = KEY_OO
        @JvmField val leagueKey = KEY_LG
        @JvmField val classificationGroup = KEY_CG
        @JvmStatic fun competitionsKey() = KEY_CP
        @JvmField val excludedKey = KEY_XB
        @JvmStatic fun excludedKey() = KEY_XB
        @JvmField val newCustomerKey = KEY_NC
        @JvmField val Id = KEY_ID
        @JvmField val id = KEY_ID
        @JvmField val idKey = KEY_ID
        @JvmStatic fun idKey() = KEY_ID
        @JvmField val instance = KEY_ID
        @JvmField val GroupId = KEY_GR
        @JvmField val ItemId = KEY_IO
        @JvmField val GroupItemId = KEY_GP
        // topicKey, topicKey() and TOPIC_ID are the same object as Id, so a topic key read from a
        // stem gives that stem's Id attribute.
        @JvmField val topicKey = KEY_ID
        @JvmStatic fun topicKey() = KEY_ID
        // topic, topicId and initialTopicKey hold KEY_IT, while TOPIC_ID two lines below holds
        // KEY_ID. The two sets read different attributes, so a caller that switches from one to
        // the other changes which attribute it gets back.
        @JvmField val topic = KEY_IT
        @JvmField val topicId = KEY_IT
        @JvmField val TOPIC_ID = KEY_ID
        @JvmField val initialTopicKey = KEY_IT
        @JvmField val sessionKey = KEY_US
        // orderKey(), ORDER, Order, sortKey, sortKey() and keyOR() all return one instance, so
        // ordering and sorting read the same attribute.
        @JvmStatic fun orderKey() = KEY_OR
        @JvmField val ORDER = KEY_OR
        @JvmField val Order = KEY_OR
        @JvmField val sortKey = KEY_OR
        @JvmStatic fun sortKey() = KEY_OR
        @JvmField val INDEX = KEY_IN
        @JvmField val index = KEY_IN
        // INSERT_INDEX uses KEY_IS, while INDEX, index and keyIN() use KEY_IN, with KEY_IN_2
        // repeating that code. An insert position and an index are therefore two separate
        // attributes.
        @JvmField val INSERT_INDEX = KEY_IS
        @JvmField val PageData = KEY_PD
        @JvmField val pageKey = KEY_PD
        @JvmField val endpoint = KEY_EP
        @JvmField val conditions = KEY_CB
        @JvmField val priority = KEY_PY
        // key, KEY and keyKI() return one instance, so these two names, which differ only in case,
        // carry the same code.
        @JvmField val key = KEY_KI
        @JvmField val KEY = KEY_KI
        @JvmStatic fun stemKey() = KEY_CI
        @JvmField val classificationKey = KEY_CI
        @JvmField val CLASSIFICATION_ID = KEY_CI
        @JvmField val linkedId = KEY_LD
        @JvmField val menuIdKey = KEY_MN
        @JvmField val derivedKey = KEY_DR
        @JvmStatic fun codeKey() = KEY_CI
        @JvmStatic fun sourceKey() = KEY_DO
        @JvmField val FilterText = KEY_FI
        @JvmStatic fun filterKey() = KEY_FL
        @JvmField val FilterResetPrimary = KEY_FA
        @JvmField val FilterResetSecondary = KEY_FB
        @JvmField val FilterResetTertiary = KEY_FD
        @JvmField val TagText = KEY_TG
        @JvmField val tagsKey = KEY_TG
        @JvmField val TagMatch = KEY_TM
        @JvmField val Token = KEY_TK
        @JvmField val TokenCode = KEY_TC
        @JvmField val SY = KEY_SY
        @JvmField val syCode = KEY_SY
        @JvmStatic fun syCode() = KEY_SY
        @JvmStatic fun marketTypeId() = KEY_SY
        @JvmStatic fun moduleTypeKey() = KEY_SY
        @JvmField val componentName = KEY_SY
        @JvmField val pageType = KEY_SY
        @JvmField val PAGE_TYPE = KEY_SY
        // userMsgPageType is KEY_UB, not KEY_SY, so it does not match pageType or PAGE_TYPE even
        // though the names are alike.
        @JvmField val userMsgPageType = KEY_UB
        @JvmField val Type = KEY_TA
        @JvmField val type = KEY_TA
        @JvmField val typeKey = KEY_TA
        // TypeCode is KEY_TD (KEY_TD_2 and KEY_TD_3 repeat it). Type, type and typeKey are KEY_TA
        // (KEY_TA_2 repeats it). The two families never compare equal.
        @JvmField val TypeCode = KEY_TD
        @JvmField val DISPLAY_TYPE = KEY_DY
        // displayCode() and DISPLAY_TYPE return KEY_DY, while displayKey() on the next line
        // returns KEY_DP. Swapping displayCode() for displayKey() changes which attribute is read.
        @JvmStatic fun displayCode() = KEY_DY
        @JvmStatic fun displayKey() = KEY_DP
        @JvmField val Mode = KEY_MD
        @JvmField val modeKey = KEY_MD
        // text and text() return the same instance, and so do textKey and textKey(). The field and
        // the function are interchangeable.
        @JvmField val text = KEY_TX
        @JvmStatic fun text() = KEY_TX
        @JvmField val Text = KEY_TX
        @JvmField val textKey = KEY_TX
        @JvmStatic fun textKey() = KEY_TX
        @JvmStatic fun defaultText() = KEY_TX
        @JvmStatic fun defaultValue() = KEY_TX
        @JvmField val defaultAttribute = KEY_TX
        @JvmField val defaultNameKey = KEY_TX
        @JvmField val stemAttributeName = KEY_TX
        @JvmStatic fun stemAttributeName() = KEY_TX
        @JvmField val stemAttributeKey = KEY_TX
        @JvmField val attributeName = KEY_TX
        @JvmStatic fun attributeNameKey() = KEY_TX
        @JvmField val formattedLine = KEY_TX
        @JvmField val label = KEY_NA
        @JvmStatic fun label() = KEY_NA
        @JvmField val labelKey = KEY_NA
        @JvmStatic fun labelKey() = KEY_NA
        @JvmField val name = KEY_NA
        @JvmField val Name = KEY_NA
        @JvmField val nameKey = KEY_NA
        @JvmStatic fun nameKey() = KEY_NA
        @JvmStatic fun fallbackTitleKey() = KEY_NA
        @JvmStatic fun attributeKey() = KEY_NA
        @JvmField val parentNameKey = KEY_PC
        // title holds the key KEY_TI, while title(data) further down returns the attribute's
        // value. Calling HashedValue.title and calling HashedValue.title(data) give a key and a
        // string respectively.
        @JvmField val title = KEY_TI
        @JvmField val titleKey = KEY_TI
        @JvmStatic fun titleKey() = KEY_TI
        @JvmField val COMPETITION = KEY_CN
        @JvmStatic fun secondaryText() = KEY_TE
        @JvmField val secondaryTextKey = KEY_TE
        @JvmStatic fun pairedText() = KEY_P2
        @JvmStatic fun statusText() = KEY_SR
        @JvmField val subTitleKey = KEY_SV
        @JvmStatic fun popupSubtitleKey() = KEY_PU
        @JvmStatic fun holdButtonTextKey() = KEY_HU
        // loggedOutLabel is a key, while loggedInLabel(data) is a reader that returns KEY_LI's
        // value. A caller needs data for one and not for the other.
        @JvmField val loggedOutLabel = KEY_LO
        @JvmField val body = KEY_BO
        @JvmField val symbol = KEY_CS
        @JvmStatic fun additionalTextKey() = KEY_AT
        // hash() returns KEY_AT, the same key as additionalTextKey(). It does not return the code
        // of any instance: getHash() does that.
        @JvmStatic fun hash() = KEY_AT
        @JvmField val fixtureTextKey = KEY_ET
        @JvmField val raceNameKey = KEY_RN
        @JvmField val GROUP_HEADER = KEY_HE
        @JvmField val status = KEY_ST
        @JvmStatic fun status() = KEY_ST
        @JvmField val Status = KEY_ST
        @JvmField val statusKey = KEY_ST
        @JvmStatic fun statusKey() = KEY_ST
        @JvmField val status1 = KEY_ST
        // stateKey() returns KEY_ST, so a state and a status are one attribute.
        @JvmStatic fun stateKey() = KEY_ST
        @JvmField val offerStatus = KEY_ST
        @JvmStatic fun offerStatus() = KEY_ST
        @JvmField val highlight = KEY_HI
        @JvmStatic fun highlightKey() = KEY_HI
        @JvmField val enabledKey = KEY_EN
        @JvmField val excludeKey = KEY_EX
        @JvmField val suppressed = KEY_SH
        @JvmField val hiddenKey = KEY_HD
        @JvmStatic fun hiddenKey() = KEY_HD
        @JvmField val flagKey = KEY_FK
        @JvmField val fixtureFlagKey = KEY_EF
        // inPlayKey() and inPlayFlag() return one instance. KEY_IP_2 repeats its code and comes
        // out of keyIP_2().
        @JvmStatic fun inPlayKey() = KEY_IP
        @JvmStatic fun inPlayFlag() = KEY_IP
        @JvmField val ShareEnabled = KEY_SE
        @JvmField val WELCOME = KEY_WS
        @JvmField val BANNER = KEY_BB
        @JvmStatic fun animatedFlag() = KEY_AF
        @JvmField val Score = KEY_SC
        @JvmField val Scores = KEY_SC
        @JvmField val scoreKey = KEY_SC
        @JvmStatic fun scoreKey() = KEY_SC
        @JvmField val ScoreDetail = KEY_SD
        @JvmField val SubScore = KEY_SU
        @JvmField val shortScoreKey = KEY_SL
        @JvmStatic fun shortScoreKey() = KEY_SL
        @JvmStatic fun altScoreKey() = KEY_AS
        @JvmField val fallbackScoreKey = KEY_SM
        @JvmStatic fun pointsKey() = KEY_PS
        @JvmStatic fun goalsKey() = KEY_GO
        @JvmStatic fun dashKey() = KEY_DD
        @JvmStatic fun participantsKey() = KEY_PP
        @JvmField val positionKey = KEY_PO
        @JvmStatic fun positionKey() = KEY_PO
        @JvmField val periodKey = KEY_PE
        @JvmField val reverseKey = KEY_RV
        @JvmField val absentKey = KEY_AB
        @JvmField val startTimeKey = KEY_ES
        @JvmField val startTimeEnabledKey = KEY_EE
        @JvmField val timeEnabledKey = KEY_TT
        @JvmField val timeOffsetKey = KEY_TO
        @JvmField val timeScaleKey = KEY_TU
        // valueKey and valueKey() name this key, and valueOf(data), findValue(data) and
        // valueFrom(data) all read it. Any of these readers gives the same result for the same
        // data.
        @JvmField val valueKey = KEY_VA
        @JvmStatic fun valueKey() = KEY_VA
        @JvmField val fractionKey = KEY_FR
        @JvmField val updateKey = KEY_UC
        @JvmStatic fun updateKey() = KEY_UC
        @JvmField val mapAdvantageKey = KEY_MP
        @JvmStatic fun mapAdvantageKey() = KEY_MP
        @JvmField val neutralVenueKey = KEY_NV
        @JvmField val audioKey = KEY_AU
        @JvmField val videoKey = KEY_VI
        @JvmField val charityKey = KEY_CR
        @JvmField val lateralKey = KEY_LA
        @JvmStatic fun classKey() = KEY_CL
        @JvmStatic fun regionKey() = KEY_RG
        @JvmStatic fun eventKey() = KEY_EI
        @JvmStatic fun marketKey() = KEY_ME
        @JvmStatic fun sportKey() = KEY_SP
        @JvmField val sportId = KEY_SP
        @JvmField val leadKey = KEY_LE
        // firstKey, secondKey and thirdKey each come as a field and as a function returning
        // KEY_D1, KEY_D2 and KEY_D3. fourthKey and suffixKey come only as fields.
        @JvmField val firstKey = KEY_D1
        @JvmStatic fun firstKey() = KEY_D1
        @JvmField val secondKey = KEY_D2
        @JvmStatic fun secondKey() = KEY_D2
        @JvmField val thirdKey = KEY_D3
        @JvmStatic fun thirdKey() = KEY_D3
        // fourthKey holds KEY_D4, which getPackageId(data) and packageIdOf(data) read, so the
        // package id is the fourth-key attribute.
        @JvmField val fourthKey = KEY_D4
        @JvmField val suffixKey = KEY_D5
        @JvmStatic fun breadCrumbKey() = KEY_BD
        @JvmStatic fun bookClosesKey() = KEY_BX
        @JvmStatic fun closeTimeKey() = KEY_CX
        @JvmStatic fun dateTimeKey() = KEY_DT
        // s1Key() to s8Key() return the same instances as keyS1() to keyS8(), one code each, with
        // no code repeated among the eight.
        @JvmStatic fun s1Key() = KEY_S1
        @JvmStatic fun s2Key() = KEY_S2
        @JvmStatic fun s3Key() = KEY_S3
        @JvmStatic fun s4Key() = KEY_S4
        @JvmStatic fun s5Key() = KEY_S5
        @JvmStatic fun s6Key() = KEY_S6
        @JvmStatic fun s7Key() = KEY_S7
        @JvmStatic fun s8Key() = KEY_S8
        @JvmField val LABEL_PART_1 = KEY_L1
        @JvmField val LABEL_PART_2 = KEY_N2
        @JvmField val LABEL_PART_3 = KEY_3P
        @JvmField val LABEL_PART_4 = KEY_4Q
        @JvmField val LABEL_SUFFIX = KEY_LL
        @JvmField val PARENT_LABEL_SUFFIX = KEY_LB
        @JvmField val amount = KEY_AM
        @JvmField val amountKey = KEY_AM
        @JvmStatic fun amountKey() = KEY_AM
        @JvmField val amountText = KEY_AM
        @JvmField val of = KEY_AM
        @JvmField val maxAmountKey = KEY_MM
        @JvmField val qualifiedAmountKey = KEY_QM
        // currentValueKey() and currVal() both return KEY_CV. fullVal() and targetValueKey()
        // return KEY_FV and KEY_TV, separate codes.
        @JvmStatic fun currentValueKey() = KEY_CV
        @JvmStatic fun currVal() = KEY_CV
        @JvmStatic fun fullVal() = KEY_FV
        @JvmStatic fun targetValueKey() = KEY_TV
        @JvmField val totalPerYearAmount = KEY_TP
        @JvmStatic fun totalPerYearAmount() = KEY_TP
        @JvmStatic fun perReferralAmount() = KEY_RA
        @JvmStatic fun referralsRemaining() = KEY_RR
        @JvmStatic fun referralOfferIdKey() = KEY_RI
        // offerId, offerId(), offerIdKey() and keyOI() return this instance, and KEY_OI_2 repeats
        // its code. referralOfferIdKey() is KEY_RI, a different attribute.
        @JvmField val offerId = KEY_OI
        @JvmStatic fun offerId() = KEY_OI
        @JvmStatic fun offerIdKey() = KEY_OI
        @JvmField val offerText = KEY_OT
        @JvmStatic fun offerTextAttribute() = KEY_OT
        @JvmField val offersText = KEY_OT
        @JvmField val OffersText = KEY_OT
        @JvmStatic fun offerTexts() = KEY_OT
        @JvmField val offerDesc = KEY_OD
        @JvmStatic fun offerDescription() = KEY_OD
        // offerTerms(), terms and termsTextKey all return KEY_TR. KEY_TR_2 repeats the code
        // through keyTR_2().
        @JvmStatic fun offerTerms() = KEY_TR
        @JvmField val terms = KEY_TR
        @JvmField val termsTextKey = KEY_TR
        @JvmStatic fun offerSubHeading() = KEY_OH
        @JvmStatic fun claimedKey() = KEY_CD
        @JvmStatic fun showClaimKey() = KEY_CA
        @JvmStatic fun showNewKey() = KEY_NF
        @JvmField val counter = KEY_CU
        @JvmField val countKey = KEY_CC
        @JvmField val detailKey = KEY_DE
        @JvmField val dataKey = KEY_DA
        @JvmField val versionKey = KEY_VR
        @JvmField val maximumInactivityTime = KEY_MI
        @JvmField val link = KEY_LK
        @JvmField val linkKey = KEY_LK
        @JvmStatic fun linkKey() = KEY_LK
        // altKey and getAltLinkKey() return KEY_AJ, while getAltLinkSuffixKey() returns KEY_AQ.
        // The alternate link and its suffix are two attributes.
        @JvmField val altKey = KEY_AJ
        @JvmStatic fun getAltLinkKey() = KEY_AJ
        // getLinkSuffixKey() and firstLinkSuffix share KEY_LF. secondLinkSuffix is KEY_LQ.
        @JvmStatic fun getLinkSuffixKey() = KEY_LF
        @JvmField val firstLinkSuffix = KEY_LF
        @JvmStatic fun getAltLinkSuffixKey() = KEY_AQ
        @JvmField val secondLinkUrl = KEY_LJ
        @JvmField val secondLinkSuffix = KEY_LQ
        @JvmField val urlPath = KEY_UR
        // subdomain, subdomainKey() and hostKey are one instance, so a host and a subdomain read
        // the same attribute.
        @JvmField val subdomain = KEY_HO
        @JvmStatic fun subdomainKey() = KEY_HO
        @JvmField val hostKey = KEY_HO
        @JvmField val pathKey = KEY_PH
        @JvmStatic fun pathKey() = KEY_PH
        @JvmField val site = KEY_SW
        @JvmField val PropertyName = KEY_PN
        @JvmStatic fun propertyKey() = KEY_PN
        // IconName, icon and iconImage are KEY_IC, while imageUrl, imageKey and bannerImage are
        // KEY_IM, with KEY_IM_2 repeating that code. An icon and an image are separate attributes.
        @JvmField val IconName = KEY_IC
        @JvmField val icon = KEY_IC
        @JvmField val iconImage = KEY_IC
        @JvmField val imageUrl = KEY_IM
        @JvmField val imageKey = KEY_IM
        @JvmField val bannerImage = KEY_IM
        @JvmField val color = KEY_CO
        @JvmField val colorKey = KEY_CO
        @JvmStatic fun colorKey() = KEY_CO
        @JvmStatic fun fontColour() = KEY_CO
        @JvmField val textColor = KEY_CO
        @JvmStatic fun textColor() = KEY_CO
        @JvmField val textColorKey = KEY_CO
        @JvmStatic fun textColorKey() = KEY_CO
        @JvmField val BACKGROUND = KEY_BC
        @JvmStatic fun backgroundColor() = KEY_BC
        @JvmField val backgroundColorKey = KEY_BC
        @JvmField val backgroundKey = KEY_BC
        @JvmField val gradientKey = KEY_GC
        @JvmField val fontSize = KEY_FS
        @JvmStatic fun fontSize() = KEY_FS
        @JvmField val fontSizeKey = KEY_FS
        @JvmField val textSize = KEY_FS
        // sizeKey() returns KEY_FS, the same instance as fontSize, fontSize(), fontSizeKey,
        // textSize and keyFS(). KEY_FS_2 repeats the code.
        @JvmStatic fun sizeKey() = KEY_FS
        // smallFontSize(), smallTextSizeKey() and fallbackSizeKey() share KEY_SZ.
        // largeTextSizeKey() is KEY_LT, a separate code.
        @JvmStatic fun smallFontSize() = KEY_SZ
        @JvmStatic fun smallTextSizeKey() = KEY_SZ
        @JvmStatic fun fallbackSizeKey() = KEY_SZ
        @JvmStatic fun largeTextSizeKey() = KEY_LT
        // fontWeight, fontWeight(), fontWeightKey and weightKey() all return KEY_FW.
        @JvmField val fontWeight = KEY_FW
        @JvmStatic fun fontWeight() = KEY_FW
        @JvmField val fontWeightKey = KEY_FW
        @JvmStatic fun weightKey() = KEY_FW
        @JvmStatic fun fontFamilyKey() = KEY_FF
        // letterSpacing, letterSpacing(), letterSpacingKey and textLetter return KEY_LS. KEY_LS_2
        // repeats it through keyLS_2(). lineSpacingKey() is KEY_LH, a different attribute.
        @JvmField val letterSpacing = KEY_LS
        @JvmStatic fun letterSpacing() = KEY_LS
        @JvmField val letterSpacingKey = KEY_LS
        @JvmField val textLetter = KEY_LS
        @JvmStatic fun lineSpacingKey() = KEY_LH
        @JvmField val textShadow = KEY_TS
        @JvmField val textBold = KEY_TB
        @JvmField val textAlignment = KEY_AI
        @JvmStatic fun alignKey() = KEY_AI
        // spacingKey() returns KEY_SA, which spacing(data) reads. KEY_SA_2 repeats that code.
        @JvmStatic fun spacingKey() = KEY_SA
        @JvmField val margins = KEY_MS
        @JvmField val topMargin = KEY_MT
        @JvmField val marginTop = KEY_MT
        @JvmField val bottomMargin = KEY_MB
        @JvmField val marginBottom = KEY_MB
        @JvmStatic fun bottomKey() = KEY_MB
        @JvmField val leftMargin = KEY_ML
        @JvmStatic fun leftKey() = KEY_ML
        @JvmField val rightMargin = KEY_RM
        @JvmStatic fun rightKey() = KEY_RM
        @JvmField val PaddingTop = KEY_PT
        // resolve is the same key as PaddingTop, and resolve(data) and topPadding(data) both read
        // that attribute. The field resolve and the function resolve(data) differ only in
        // returning the key or its value.
        @JvmField val resolve = KEY_PT
        @JvmField val PaddingBottom = KEY_PB
        @JvmField val paddingBottom = KEY_PB
        // PaddingLeft is KEY_LP, PaddingRight KEY_PR and PaddingX KEY_PW. layoutPadding(data) and
        // paddingFrom(data) read KEY_PX and KEY_PF, so each padding name reads its own attribute.
        @JvmField val PaddingLeft = KEY_LP
        @JvmField val PaddingRight = KEY_PR
        @JvmField val PaddingX = KEY_PW
        @JvmField val spanFrom = KEY_SF
        @JvmField val spanTo = KEY_TF
        @JvmField val composite = KEY_CF
        @JvmField val width = KEY_WI
        @JvmStatic fun widthKey() = KEY_WI
        @JvmField val wideWidth = KEY_WT
        @JvmField val narrowWidth = KEY_WM
        // widthThresholdKey() returns KEY_WB, which widthBreakpoint(data) reads. KEY_WB_2 repeats
        // that code.
        @JvmStatic fun widthThresholdKey() = KEY_WB
        @JvmField val minWidth = KEY_MW
        @JvmField val maxWidth = KEY_WG
        @JvmStatic fun autoWidth() = KEY_AA
        // height and heightKey() return KEY_HT, and heightOf(data), getValueOf(data) and
        // stringValue(data) all read it.
        @JvmField val height = KEY_HT
        @JvmStatic fun heightKey() = KEY_HT
        @JvmField val configKey = KEY_WF
        @JvmField val configFlagKey = KEY_IF
        @JvmField val skeletonKey = KEY_XT
        @JvmStatic fun screenshotEnabledKey() = KEY_SN
        @JvmField val myBetsEnabled = KEY_MY
        @JvmStatic fun mybetsEnabledKey() = KEY_MY
        @JvmField val counterLoggingEnabledKey = KEY_LC
        @JvmField val cardRemovalTimeoutKey = KEY_KR
        @JvmField val swipeTopicsEnabledKey = KEY_SQ
        @JvmStatic fun pushBalanceKey() = KEY_BL
        // Search config (enabled users, minimum query length) and racing (race flag, active event)
        // attributes: no code is named for them anywhere, so unused codes of the table are taken.
        @JvmStatic fun enabledUsersKey() = KEY_EA
        @JvmStatic fun minSearchLengthKey() = KEY_LM
        @JvmStatic fun raceFlag() = KEY_RC
        @JvmStatic fun active() = KEY_AC
        @JvmStatic fun countryListKey() = KEY_CY
        @JvmField val freebetsAvailable = KEY_FE
        // Builds a new object on each call. Separate results compare equal through equals but not
        // through ===, so a check for this key must use ==.
        @JvmStatic fun create() = HashedValue(0)

        // Readers, called as HashedValue.titleOf(stem.data): the attribute as a string, or null
        // when the stem does not carry it.
        @JvmStatic fun f(data: AttributeSet): String? = data.getString(KEY_SY)
        @JvmStatic fun titleOf(data: AttributeSet): String? = data.getString(KEY_TI)
        @JvmStatic fun popupTitle(data: AttributeSet): String? = data.getString(KEY_TI)
        @JvmStatic fun loggedInLabel(data: AttributeSet): String? = data.getString(KEY_LI)
        @JvmStatic fun valueOf(data: AttributeSet): String? = data.getString(KEY_VA)
        @JvmStatic fun windowMarketLineKey(data: AttributeSet): String? = data.getString(KEY_WL)
        @JvmStatic fun marketReferenceKey(data: AttributeSet): String? = data.getString(KEY_MR)
        // getPackageId and packageIdOf read the same key, KEY_D4, so they always agree for the
        // same data.
        @JvmStatic fun getPackageId(data: AttributeSet): String? = data.getString(KEY_D4)
        @JvmStatic fun packageIdOf(data: AttributeSet): String? = data.getString(KEY_D4)
        // getTime and buildMessage both read KEY_RT. KEY_RT_2 repeats that code.
        @JvmStatic fun getTime(data: AttributeSet): String? = data.getString(KEY_RT)
        @JvmStatic fun deferredLinkJumpMessage(data: AttributeSet): String? = data.getString(KEY_DM)
        // Reads KEY_ID, as readIdentifier(data) does.
        @JvmStatic fun b(data: AttributeSet): String? = data.getString(KEY_ID)
        @JvmStatic fun buildString(data: AttributeSet): String? = data.getString(KEY_TN)
        @JvmStatic fun linkUrl(data: AttributeSet): String? = data.getString(KEY_LK)
        @JvmStatic fun linkValue(data: AttributeSet): String? = data.getString(KEY_LK)
        @JvmStatic fun getHref(data: AttributeSet): String? = data.getString(KEY_LK)
        @JvmStatic fun tapLink(data: AttributeSet): String? = data.getString(KEY_LK)
        @JvmStatic fun suspendPath(data: AttributeSet): String? = data.getString(KEY_HS)
        @JvmStatic fun spacing(data: AttributeSet): String? = data.getString(KEY_SA)
        @JvmStatic fun topPadding(data: AttributeSet): String? = data.getString(KEY_PT)
        @JvmStatic fun resolve(data: AttributeSet): String? = data.getString(KEY_PT)
        @JvmStatic fun bottomPaddingValue(data: AttributeSet): String? = data.getString(KEY_PB)
        @JvmStatic fun layoutPadding(data: AttributeSet): String? = data.getString(KEY_PX)
        @JvmStatic fun paddingFrom(data: AttributeSet): String? = data.getString(KEY_PF)
        @JvmStatic fun widthBreakpoint(data: AttributeSet): String? = data.getString(KEY_WB)
        @JvmStatic fun stringValue(data: AttributeSet): String? = data.getString(KEY_HT)
        // Reads KEY_IT, the key that topic and topicId name.
        @JvmStatic fun k(data: AttributeSet): String? = data.getString(KEY_IT)
        @JvmStatic fun findTitle(data: AttributeSet): String? = data.getString(KEY_TI)
        @JvmStatic fun title(data: AttributeSet): String? = data.getString(KEY_TI)
        @JvmStatic fun readTitle(data: AttributeSet): String? = data.getString(KEY_TI)
        @JvmStatic fun getTitle(data: AttributeSet): String? = data.getString(KEY_TI)
        @JvmStatic fun build(data: AttributeSet): String? = data.getString(KEY_TI)
        @JvmStatic fun findValue(data: AttributeSet): String? = data.getString(KEY_VA)
        @JvmStatic fun valueFrom(data: AttributeSet): String? = data.getString(KEY_VA)
        @JvmStatic fun readIdentifier(data: AttributeSet): String? = data.getString(KEY_ID)
        @JvmStatic fun buildPageData(data: AttributeSet): String? = data.getString(KEY_PD)
        @JvmStatic fun readPageData(data: AttributeSet): String? = data.getString(KEY_PD)
        @JvmStatic fun heightOf(data: AttributeSet): String? = data.getString(KEY_HT)
        @JvmStatic fun getValueOf(data: AttributeSet): String? = data.getString(KEY_HT)
        @JvmStatic fun readFirstLinkUrl(data: AttributeSet): String? = data.getString(KEY_LK)
        @JvmStatic fun readText(data: AttributeSet): String? = data.getString(KEY_TX)
        @JvmStatic fun buildMessage(data: AttributeSet): String? = data.getString(KEY_RT)
        @JvmStatic fun buildFallback(data: AttributeSet): String? = data.getString(KEY_NA)



        // The keyXX() functions return table entries under their raw names and read them at call
        // time. keyBL() returns the same instance as pushBalanceKey().
        @JvmStatic
        fun keyBL() = KEY_BL
        @JvmStatic
        fun keyBO() = KEY_BO
        @JvmStatic
        fun keyBF() = KEY_BF
        @JvmStatic
        fun keyBE() = KEY_BE
        @JvmStatic
        fun keyAB() = KEY_AB
        // keyBE(), keyBE_2() and keyBE_3() return three objects with one code, equal as keys.
        @JvmStatic
        fun keyBE_2() = KEY_BE_2
        @JvmStatic
        fun keyBE_3() = KEY_BE_3
        @JvmStatic
        fun keyBS_2() = KEY_BS_2
        @JvmStatic
        fun keyBF_2() = KEY_BF_2
        @JvmStatic
        fun keyBX() = KEY_BX
        @JvmStatic
        fun keyMB() = KEY_MB
        @JvmStatic
        fun keyMT() = KEY_MT
        @JvmStatic
        fun keyBC() = KEY_BC
        @JvmStatic
        fun keyFS() = KEY_FS
        @JvmStatic
        fun keyHI() = KEY_HI
        @JvmStatic
        fun keyHE() = KEY_HE
        @JvmStatic
        fun keyRE() = KEY_RE
        @JvmStatic
        fun keyTC() = KEY_TC
        @JvmStatic
        fun keyBT() = KEY_BT
        @JvmStatic
        fun keyCC() = KEY_CC
        @JvmStatic
        fun keyBF_3() = KEY_BF_3
        @JvmStatic
        fun keyBH() = KEY_BH
        @JvmStatic
        fun keyBC_2() = KEY_BC_2
        @JvmStatic
        fun keyL1() = KEY_L1
        @JvmStatic
        fun keyTB() = KEY_TB
        @JvmStatic
        fun keyBB() = KEY_BB
        @JvmStatic
        fun keyAD() = KEY_AD
        @JvmStatic
        fun keyAP() = KEY_AP
        @JvmStatic
        fun keyAS() = KEY_AS
        @JvmStatic
        fun keyAM() = KEY_AM
        @JvmStatic
        fun keyAI() = KEY_AI
        @JvmStatic
        fun keyAS_3() = KEY_AS_3
        @JvmStatic
        fun keyAT() = KEY_AT
        @JvmStatic
        fun keyAO() = KEY_AO
        @JvmStatic
        fun keyFL() = KEY_FL
        @JvmStatic
        fun keyAE() = KEY_AE
        @JvmStatic
        fun keyAH() = KEY_AH
        @JvmStatic
        fun keyAP_2() = KEY_AP_2
        @JvmStatic
        fun keyAA() = KEY_AA
        @JvmStatic
        fun keyAS_2() = KEY_AS_2
        @JvmStatic
        fun keyAF() = KEY_AF
        @JvmStatic
        fun keyAV() = KEY_AV
        @JvmStatic
        fun keyAH_2() = KEY_AH_2
        @JvmStatic
        fun keyAU() = KEY_AU
        @JvmStatic
        fun keyIA() = KEY_IA
        @JvmStatic
        fun keySD() = KEY_SD
        @JvmStatic
        fun keyAM_2() = KEY_AM_2
        @JvmStatic
        fun keyPI() = KEY_PI
        @JvmStatic
        fun keyAV_2() = KEY_AV_2
        @JvmStatic
        fun keyBG() = KEY_BG
        @JvmStatic
        fun keyOB() = KEY_OB

        @JvmStatic
        fun keyBS() = KEY_BS

        @JvmStatic
        fun keyNC() = KEY_NC
        @JvmStatic
        fun keyPN() = KEY_PN
        @JvmStatic
        fun keyCO_2() = KEY_CO_2
        @JvmStatic
        fun keyCO_3() = KEY_CO_3
        @JvmStatic
        fun keyCN_2() = KEY_CN_2
        @JvmStatic
        fun keyCC_3() = KEY_CC_3
        @JvmStatic
        fun keyCM() = KEY_CM
        @JvmStatic
        fun keyMC() = KEY_MC
        @JvmStatic
        fun keyCC_4() = KEY_CC_4
        @JvmStatic
        fun keyCD() = KEY_CD
        @JvmStatic
        fun keyCK() = KEY_CK
        @JvmStatic
        fun keyCT() = KEY_CT
        @JvmStatic
        fun keyCF() = KEY_CF
        @JvmStatic
        fun keyXL() = KEY_XL
        @JvmStatic
        fun keyTD() = KEY_TD
        @JvmStatic
        fun keyEC() = KEY_EC
        @JvmStatic
        fun keyRM() = KEY_RM
        @JvmStatic
        fun keyCI_2() = KEY_CI_2
        @JvmStatic
        fun keyCY() = KEY_CY
        @JvmStatic
        fun keyCU() = KEY_CU
        @JvmStatic
        fun keyUC() = KEY_UC
        @JvmStatic
        fun keyCP_2() = KEY_CP_2
        @JvmStatic
        fun keyCP_3() = KEY_CP_3
        @JvmStatic
        fun keyCS_2() = KEY_CS_2
        @JvmStatic
        fun keyD1() = KEY_D1
        @JvmStatic
        fun keyD2() = KEY_D2
        // keyBI() and keyBI_2() return equal keys.
        @JvmStatic
        fun keyBI() = KEY_BI
        @JvmStatic
        fun keyBI_2() = KEY_BI_2
        // keyC1() and keyT1() return different codes. keyC1_2() equals keyC1().
        @JvmStatic
        fun keyC1() = KEY_C1
        @JvmStatic
        fun keyT1() = KEY_T1
        @JvmStatic
        fun keyC2() = KEY_C2
        @JvmStatic
        fun keyT2() = KEY_T2
        @JvmStatic
        fun keyFC() = KEY_FC
        @JvmStatic
        fun keyCO() = KEY_CO
        @JvmStatic
        fun keyCH() = KEY_CH
        @JvmStatic
        fun keySA() = KEY_SA
        @JvmStatic
        fun keyCN() = KEY_CN
        @JvmStatic
        fun keyCE() = KEY_CE
        @JvmStatic
        fun keyXB() = KEY_XB
        @JvmStatic
        fun keyCL() = KEY_CL
        @JvmStatic
        fun keyCS() = KEY_CS
        @JvmStatic
        fun keyCI() = KEY_CI
        @JvmStatic
        fun keyCR() = KEY_CR
        @JvmStatic
        fun keyZW() = KEY_ZW
        @JvmStatic
        fun keyCA() = KEY_CA
        @JvmStatic
        fun keyCC_2() = KEY_CC_2
        @JvmStatic
        fun keyDC() = KEY_DC
        @JvmStatic
        fun keyBC_3() = KEY_BC_3
        @JvmStatic
        fun keyCB() = KEY_CB
        @JvmStatic
        fun keyCB_2() = KEY_CB_2
        @JvmStatic
        fun keyCP() = KEY_CP
        @JvmStatic
        fun keyCR_2() = KEY_CR_2
        @JvmStatic
        fun keyCO_4() = KEY_CO_4
        @JvmStatic
        fun keyCS_3() = KEY_CS_3
        @JvmStatic
        fun keyCS_4() = KEY_CS_4
        @JvmStatic
        fun keyHV() = KEY_HV
        @JvmStatic
        fun keyCU_2() = KEY_CU_2
        @JvmStatic
        fun keyEM() = KEY_EM
        @JvmStatic
        fun keyEW_2() = KEY_EW_2
        @JvmStatic
        fun keyCK_2() = KEY_CK_2
        @JvmStatic
        fun keyEE() = KEY_EE
        @JvmStatic
        fun keyHC() = KEY_HC
        // keyLC() returns the same instance as counterLoggingEnabledKey. keyLC_2() and keyLC_3()
        // return equal keys.
        @JvmStatic
        fun keyLC()= KEY_LC
        @JvmStatic
        fun keyOU()= KEY_OU
        @JvmStatic
        fun keyOK() = KEY_OK
        @JvmStatic
        fun keyPU()= KEY_PU
        @JvmStatic
        fun keyRS() = KEY_RS
        @JvmStatic
        fun keySE() = KEY_SE
        @JvmStatic
        fun keyES() = KEY_ES
        @JvmStatic
        fun keyWF()= KEY_WF
        @JvmStatic
        fun keyEM_2()=KEY_EM_2
        @JvmStatic
        fun keyTO()=KEY_TO
        @JvmStatic
        fun keyCX()=KEY_CX
        @JvmStatic
        fun keyET()=KEY_ET
        @JvmStatic
        fun keyEN()=KEY_EN
        @JvmStatic
        fun keyDI()=KEY_DI
        @JvmStatic
        fun keyE1()=KEY_E1
        @JvmStatic
        fun keyE2()=KEY_E2
        @JvmStatic
        fun keyD3()=KEY_D3
        @JvmStatic
        fun keyD4()=KEY_D4
        @JvmStatic
        fun keyD5()=KEY_D5
        @JvmStatic
        fun keyDT()=KEY_DT
        @JvmStatic
        fun keyDP()=KEY_DP
        @JvmStatic
        fun keyDO()=KEY_DO
        @JvmStatic
        fun keyOF()=KEY_OF
        @JvmStatic
        fun keyHO()=KEY_HO
        @JvmStatic
        fun keyLO()=KEY_LO
        @JvmStatic
        fun keyRO()=KEY_RO
        @JvmStatic
        fun keyDE()=KEY_DE
        @JvmStatic
        fun keyDY()=KEY_DY
        @JvmStatic
        fun keyIA_2()=KEY_IA_2
        @JvmStatic
        fun keyDA()=KEY_DA
        @JvmStatic
        fun keyDN()=KEY_DN
        @JvmStatic
        fun keyDR()=KEY_DR
        @JvmStatic
        fun keyDX()=KEY_DX
        @JvmStatic
        fun keyDC_2()=KEY_DC_2
        @JvmStatic
        fun keyDD()=KEY_DD
        @JvmStatic
        fun keyDS()=KEY_DS
        @JvmStatic
        fun keyDN_2()=KEY_DN_2
        @JvmStatic
        fun keySN()=KEY_SN
        @JvmStatic
        fun keyEW()=KEY_EW
        @JvmStatic
        fun keyEP()=KEY_EP
        @JvmStatic
        fun keyAB_2()=KEY_AB_2
        @JvmStatic
        fun keyBC_4()=KEY_BC_4
        @JvmStatic
        fun keyFK()=KEY_FK
        @JvmStatic
        fun keyFO()=KEY_FO
        @JvmStatic
        fun keyFM()=KEY_FM
        @JvmStatic
        fun keyFN()=KEY_FN
        @JvmStatic
        fun keyFQ()=KEY_FQ
        @JvmStatic
        fun keyFR()=KEY_FR
        @JvmStatic
        fun keyCB_4()=KEY_CB_4
        @JvmStatic
        fun keyAH_3()=KEY_AH_3
        @JvmStatic
        fun keyAJ()=KEY_AJ
        @JvmStatic
        fun keyFL_2()=KEY_FL_2
        @JvmStatic
        fun keyFP()=KEY_FP
        @JvmStatic
        fun keyAB_3()=KEY_AB_3
        @JvmStatic
        fun keyCD_2()=KEY_CD_2
        @JvmStatic
        fun keyFP_2()=KEY_FP_2
        @JvmStatic
        fun keyEN_2()=KEY_EN_2
        @JvmStatic
        fun keyFW()=KEY_FW
        @JvmStatic
        fun keyFI()=KEY_FI
        @JvmStatic
        fun keyFS_2()=KEY_FS_2
        @JvmStatic
        fun keyFL_3()=KEY_FL_3
        @JvmStatic
        fun keyFD()=KEY_FD
        @JvmStatic
        fun keyFO_2()=KEY_FO_2
        @JvmStatic
        fun keyFB()=KEY_FB
        @JvmStatic
        fun keyFC_2()=KEY_FC_2
        @JvmStatic
        fun keyFV()=KEY_FV
        @JvmStatic
        fun keyCG()=KEY_CG
        @JvmStatic
        fun keyGO()=KEY_GO
        @JvmStatic
        fun keyEC_2()=KEY_EC_2
        @JvmStatic
        fun keyER()=KEY_ER
        @JvmStatic
        fun keyEE_2()=KEY_EE_2
        @JvmStatic
        fun keyEV()=KEY_EV
        @JvmStatic
        fun keyLC_2()=KEY_LC_2
        @JvmStatic
        fun keyEI()=KEY_EI
        // keyEA() returns the same instance as enabledUsersKey().
        @JvmStatic
        fun keyEA()=KEY_EA
        @JvmStatic
        fun keyET_2()=KEY_ET_2
        @JvmStatic
        fun keyCB_3()=KEY_CB_3
        @JvmStatic
        fun keyCE_2()=KEY_CE_2
        @JvmStatic
        fun keyEC_3()=KEY_EC_3
        @JvmStatic
        fun keyXC()=KEY_XC
        @JvmStatic
        fun keyEF()=KEY_EF
        @JvmStatic
        fun keyEX()=KEY_EX
        @JvmStatic
        fun keyED()=KEY_ED
        @JvmStatic
        fun keyXI()=KEY_XI
        @JvmStatic
        fun keyEM_3()=KEY_EM_3
        @JvmStatic
        fun keyEP_2()=KEY_EP_2
        @JvmStatic
        fun keyES_2()=KEY_ES_2
        @JvmStatic
        fun keyEL()=KEY_EL
        @JvmStatic
        fun keyXT()=KEY_XT
        @JvmStatic
        fun keyFA()=KEY_FA
        @JvmStatic
        fun keyFE()=KEY_FE
        @JvmStatic
        fun keyFE_2()=KEY_FE_2
        @JvmStatic
        fun keyFF()=KEY_FF
        @JvmStatic
        fun keyAQ()=KEY_AQ
        @JvmStatic
        fun keyIN_2()=KEY_IN_2
        @JvmStatic
        fun keyLC_3()=KEY_LC_3
        @JvmStatic
        fun keyLD()=KEY_LD
        @JvmStatic
        fun keyLE()=KEY_LE
        @JvmStatic
        fun keyLF()=KEY_LF
        @JvmStatic
        fun keyLP()=KEY_LP
        @JvmStatic
        fun keyLQ()=KEY_LQ
        @JvmStatic
        fun keyLR()=KEY_LR
        @JvmStatic
        fun keyLB()=KEY_LB
        @JvmStatic
        fun keyLA()=KEY_LA
        @JvmStatic
        fun keyLI()=KEY_LI
        @JvmStatic
        fun keyLJ()=KEY_LJ
        @JvmStatic
        fun keyLK()=KEY_LK
        @JvmStatic
        fun keyLL()=KEY_LL
        @JvmStatic
        fun keyLH()=KEY_LH
        @JvmStatic
        fun keyLG()=KEY_LG
        @JvmStatic
        fun keyPD()=KEY_PD
        @JvmStatic
        fun keyIA_3()=KEY_IA_3
        @JvmStatic
        fun keyIR()=KEY_IR
        @JvmStatic
        fun keyIF()=KEY_IF
        @JvmStatic
        fun keyIP()=KEY_IP
        @JvmStatic
        fun keyHZ()=KEY_HZ
        @JvmStatic
        fun keyDM()=KEY_DM
        @JvmStatic
        fun keyDR_2()=KEY_DR_2
        @JvmStatic
        fun keyIB_2()=KEY_IB_2
        @JvmStatic
        fun keyUV()=KEY_UV
        @JvmStatic
        fun keyGR()=KEY_GR
        @JvmStatic
        fun keyGP()=KEY_GP
        @JvmStatic
        fun keyHA()=KEY_HA
        @JvmStatic
        fun keyHD()=KEY_HD
        @JvmStatic
        fun keyHS()=KEY_HS
        @JvmStatic
        fun keyCR_3()=KEY_CR_3
        @JvmStatic
        fun keyHI_2()=KEY_HI_2
        @JvmStatic
        fun keyHE_2()=KEY_HE_2
        @JvmStatic
        fun keyHI_3()=KEY_HI_3
        @JvmStatic
        fun keyHY()=KEY_HY
        @JvmStatic
        fun keyHW()=KEY_HW
        @JvmStatic
        fun keyIB()=KEY_IB
        @JvmStatic
        fun keyIC()=KEY_IC
        // keyID() returns the same instance as Id and topicKey.
        @JvmStatic
        fun keyID()=KEY_ID
        @JvmStatic
        fun keyI2()=KEY_I2
        @JvmStatic
        fun keyIM()=KEY_IM
        @JvmStatic
        fun keyIG()=KEY_IG
        @JvmStatic
        fun keySI()=KEY_SI
        @JvmStatic
        fun keyIM_2()=KEY_IM_2
        @JvmStatic
        fun keyIN()=KEY_IN
        @JvmStatic
        fun keyHU()=KEY_HU
        // keyST() returns the same instance as status and statusKey.
        @JvmStatic
        fun keyST()=KEY_ST
        @JvmStatic
        fun keyBT_2()=KEY_BT_2
        @JvmStatic
        fun keyIQ()=KEY_IQ
        @JvmStatic
        fun keyIU()=KEY_IU
        @JvmStatic
        fun keyIS()=KEY_IS
        @JvmStatic
        fun keyMT_2()=KEY_MT_2
        @JvmStatic
        fun keyPG()=KEY_PG
        @JvmStatic
        fun keyVC()=KEY_VC
        @JvmStatic
        fun keySV()=KEY_SV
        @JvmStatic
        fun keyXY()=KEY_XY
        @JvmStatic
        fun keyMD()=KEY_MD
        @JvmStatic
        fun keyS1()=KEY_S1
        @JvmStatic
        fun keyS2()=KEY_S2
        @JvmStatic
        fun keyS3()=KEY_S3
        @JvmStatic
        fun keyS4()=KEY_S4
        @JvmStatic
        fun keyS5()=KEY_S5
        @JvmStatic
        fun keyS6()=KEY_S6
        @JvmStatic
        fun keyS7()=KEY_S7
        @JvmStatic
        fun keyS8()=KEY_S8

        @JvmStatic
        fun keyMF()=KEY_MF
        @JvmStatic
        fun keyML()=KEY_ML
        @JvmStatic
        fun keyMP()=KEY_MP
        @JvmStatic
        fun keyMB_2()=KEY_MB_2
        @JvmStatic
        fun keyMM_2()=KEY_MM_2
        @JvmStatic
        fun keyMS()=KEY_MS
        @JvmStatic
        fun keyMP_2()=KEY_MP_2
        @JvmStatic
        fun keyPP()=KEY_PP
        @JvmStatic
        fun keyMM()=KEY_MM
        @JvmStatic
        fun keyLW()=KEY_LW
        @JvmStatic
        fun keyCI_3()=KEY_CI_3
        @JvmStatic
        fun keyC1_2()=KEY_C1_2
        @JvmStatic
        fun keyIO()=KEY_IO
        @JvmStatic
        fun keyJY()=KEY_JY
        @JvmStatic
        fun keyJN()=KEY_JN
        @JvmStatic
        fun keyKC()=KEY_KC
        @JvmStatic
        fun keyKI()=KEY_KI
        @JvmStatic
        fun keyLA_2()=KEY_LA_2
        @JvmStatic
        fun keyLR_2()=KEY_LR_2
        @JvmStatic
        fun keyLB_2()=KEY_LB_2
        @JvmStatic
        fun keyLT()=KEY_LT
        @JvmStatic
        fun keyTL()=KEY_TL
        @JvmStatic
        fun keyLP_2()=KEY_LP_2
        // keyLM() returns the same instance as minSearchLengthKey(). keyLM_2() returns an equal
        // key.
        @JvmStatic
        fun keyLM()=KEY_LM
        @JvmStatic
        fun keyGC()=KEY_GC
        @JvmStatic
        fun keyGM()=KEY_GM
        @JvmStatic
        fun keyMW()=KEY_MW
        @JvmStatic
        fun keyMV()=KEY_MV
        @JvmStatic
        fun keyMA()=KEY_MA
        @JvmStatic
        fun keyHM()=KEY_HM
        @JvmStatic
        fun keyMC_2()=KEY_MC_2
        @JvmStatic
        fun keyMG()=KEY_MG
        @JvmStatic
        fun key4Q()=KEY_4Q
        @JvmStatic
        fun keyPR()=KEY_PR
        @JvmStatic
        fun keyMI()=KEY_MI
        @JvmStatic
        fun keyMN()=KEY_MN
        @JvmStatic
        fun keyMY()=KEY_MY
        @JvmStatic
        fun keyMR()=KEY_MR
        @JvmStatic
        fun keyOB_2()=KEY_OB_2
        @JvmStatic
        fun keyOC()=KEY_OC
        @JvmStatic
        fun keyOE()=KEY_OE
        @JvmStatic
        fun keyOI()=KEY_OI
        @JvmStatic
        fun keyOI_2()=KEY_OI_2
        @JvmStatic
        fun keyOL()=KEY_OL
        @JvmStatic
        fun keyOT()=KEY_OT
        @JvmStatic
        fun keyFD_2()=KEY_FD_2
        @JvmStatic
        fun keyOP()=KEY_OP
        @JvmStatic
        fun keyBO_2()=KEY_BO_2
        @JvmStatic
        fun keyOB_3()=KEY_OB_3
        @JvmStatic
        fun keyOP_2()=KEY_OP_2
        @JvmStatic
        fun keyOR()=KEY_OR
        @JvmStatic
        fun keyOT_2()=KEY_OT_2
        @JvmStatic
        fun keyPS()=KEY_PS
        // key_V() is the only way to reach KEY__V.
        @JvmStatic
        fun key_V()=KEY__V
        @JvmStatic
        fun keyPD_2()=KEY_PD_2
        @JvmStatic
        fun keyPC()=KEY_PC
        @JvmStatic
        fun keyPG_2()=KEY_PG_2
        @JvmStatic
        fun keyPF()=KEY_PF
        @JvmStatic
        fun keyIP_2()=KEY_IP_2
        @JvmStatic
        fun keyPC_2()=KEY_PC_2
        @JvmStatic
        fun keyPA()=KEY_PA
        @JvmStatic
        fun keyPE()=KEY_PE
        @JvmStatic
        fun keyP1()=KEY_P1
        @JvmStatic
        fun keyP2()=KEY_P2
        @JvmStatic
        fun keyC2_2()=KEY_C2_2
        @JvmStatic
        fun keyC3()=KEY_C3
        @JvmStatic
        fun keyT1_2()=KEY_T1_2
        @JvmStatic
        fun keyT2_2()=KEY_T2_2
        @JvmStatic
        fun keyT3()=KEY_T3
        @JvmStatic
        fun keyMP_3()=KEY_MP_3
        @JvmStatic
        fun keyMR_2()=KEY_MR_2
        @JvmStatic
        fun keyMU()=KEY_MU
        @JvmStatic
        fun keyME()=KEY_ME
        @JvmStatic
        fun keyAH_4()=KEY_AH_4
        @JvmStatic
        fun keyNA()=KEY_NA
        @JvmStatic
        fun keyN2()=KEY_N2
        @JvmStatic
        fun keyTB_2()=KEY_TB_2
        @JvmStatic
        fun keyNV()=KEY_NV
        @JvmStatic
        fun keyNT()=KEY_NT
        @JvmStatic
        fun keyNH()=KEY_NH
        @JvmStatic
        fun keyNG()=KEY_NG
        @JvmStatic
        fun keyNM()=KEY_NM
        @JvmStatic
        fun keyNR()=KEY_NR
        @JvmStatic
        fun keyNF()=KEY_NF
        @JvmStatic
        fun keyNS()=KEY_NS
        @JvmStatic
        fun keyPX()=KEY_PX
        @JvmStatic
        fun keyNB()=KEY_NB
        @JvmStatic
        fun keyOD()=KEY_OD
        @JvmStatic
        fun keyOH()=KEY_OH
        @JvmStatic
        fun keyOO()=KEY_OO
        @JvmStatic
        fun keyPS_3()=KEY_PS_3
        @JvmStatic
        fun keyPO_2()=KEY_PO_2
        @JvmStatic
        fun keyPT()=KEY_PT
        @JvmStatic
        fun keyPO_3()=KEY_PO_3
        @JvmStatic
        fun keyPR_4()=KEY_PR_4
        @JvmStatic
        fun keyPV()=KEY_PV
        @JvmStatic
        fun keyLS()=KEY_LS
        @JvmStatic
        fun keyPP_3()=KEY_PP_3
        @JvmStatic
        fun keyPT_2()=KEY_PT_2
        @JvmStatic
        fun keyPF_2()=KEY_PF_2
        @JvmStatic
        fun keyBD()=KEY_BD
        @JvmStatic
        fun keyPD_6()=KEY_PD_6
        @JvmStatic
        fun keyPB()=KEY_PB
        @JvmStatic
        fun keyPF_3()=KEY_PF_3
        @JvmStatic
        fun keyPT_3()=KEY_PT_3
        @JvmStatic
        fun keyQI()=KEY_QI
        @JvmStatic
        fun keyQF()=KEY_QF
        @JvmStatic
        fun keyQM()=KEY_QM
        @JvmStatic
        fun keyRI()=KEY_RI
        @JvmStatic
        fun keyRD()=KEY_RD
        @JvmStatic
        fun keyRO_2()=KEY_RO_2
        @JvmStatic
        fun keyRA()=KEY_RA
        @JvmStatic
        fun keyRR()=KEY_RR
        @JvmStatic
        fun keyAE_2()=KEY_AE_2
        // keyRC() returns the same instance as raceFlag(). keyRC_2() returns an equal key.
        @JvmStatic
        fun keyRC()=KEY_RC
        @JvmStatic
        fun keyRG()=KEY_RG
        @JvmStatic
        fun keyPC_3()=KEY_PC_3
        @JvmStatic
        fun keyPS_2()=KEY_PS_2
        @JvmStatic
        fun keyPY()=KEY_PY
        @JvmStatic
        fun keyPG_3()=KEY_PG_3
        @JvmStatic
        fun keyPW()=KEY_PW
        @JvmStatic
        fun keyPE_2()=KEY_PE_2
        @JvmStatic
        fun keyPM()=KEY_PM
        @JvmStatic
        fun keyPK()=KEY_PK
        @JvmStatic
        fun keyPR_2()=KEY_PR_2
        @JvmStatic
        fun keyPY_2()=KEY_PY_2
        @JvmStatic
        fun keyPD_3()=KEY_PD_3
        @JvmStatic
        fun keyPH()=KEY_PH
        @JvmStatic
        fun keyPH_2()=KEY_PH_2
        @JvmStatic
        fun keyTO_2()=KEY_TO_2
        @JvmStatic
        fun key3P()=KEY_3P
        @JvmStatic
        fun keyPD_4()=KEY_PD_4
        @JvmStatic
        fun keyPO()=KEY_PO
        @JvmStatic
        fun keyPI_2()=KEY_PI_2
        @JvmStatic
        fun keyPD_5()=KEY_PD_5
        @JvmStatic
        fun keyST_2()=KEY_ST_2
        @JvmStatic
        fun keyHV_2()=KEY_HV_2
        @JvmStatic
        fun keyLM_2()=KEY_LM_2
        @JvmStatic
        fun keyLN()=KEY_LN
        @JvmStatic
        fun keyHT()=KEY_HT
        @JvmStatic
        fun keyPR_3()=KEY_PR_3
        @JvmStatic
        fun keyPP_2()=KEY_PP_2
        @JvmStatic
        fun keySF_2()=KEY_SF_2
        @JvmStatic
        fun keyXP()=KEY_XP
        @JvmStatic
        fun keySS()=KEY_SS
        @JvmStatic
        fun keyHP()=KEY_HP
        @JvmStatic
        fun keyST_3()=KEY_ST_3
        @JvmStatic
        fun keySE_3()=KEY_SE_3
        @JvmStatic
        fun keySI_3()=KEY_SI_3
        @JvmStatic
        fun keySL_2()=KEY_SL_2
        @JvmStatic
        fun keySC_3()=KEY_SC_3
        @JvmStatic
        fun keySR()=KEY_SR
        @JvmStatic
        fun keyST_4()=KEY_ST_4
        @JvmStatic
        fun keySW_2()=KEY_SW_2
        @JvmStatic
        fun keyLG_2()=KEY_LG_2
        @JvmStatic
        fun keySB_3()=KEY_SB_3
        @JvmStatic
        fun keySF_3()=KEY_SF_3
        @JvmStatic
        fun keySR_2()=KEY_SR_2
        @JvmStatic
        fun keyST_5()=KEY_ST_5
        @JvmStatic
        fun keySU()=KEY_SU
        @JvmStatic
        fun keySM()=KEY_SM
        @JvmStatic
        fun keyST_6()=KEY_ST_6
        @JvmStatic
        fun keyAE_3()=KEY_AE_3
        // keyAC() returns the same instance as active().
        @JvmStatic
        fun keyAC()=KEY_AC
        @JvmStatic
        fun keyAP_3()=KEY_AP_3
        @JvmStatic
        fun keyAT_2()=KEY_AT_2
        @JvmStatic
        fun keySG()=KEY_SG
        @JvmStatic
        fun keyTP()=KEY_TP
        @JvmStatic
        fun keyRS_2()=KEY_RS_2
        @JvmStatic
        fun keyUS()=KEY_US
        @JvmStatic
        fun keyRI_2()=KEY_RI_2
        @JvmStatic
        fun keyCV()=KEY_CV
        @JvmStatic
        fun keyRV()=KEY_RV
        @JvmStatic
        fun keyRT()=KEY_RT
        @JvmStatic
        fun keyRC_2()=KEY_RC_2
        @JvmStatic
        fun keyRN()=KEY_RN
        @JvmStatic
        fun keyDI_2()=KEY_DI_2
        @JvmStatic
        fun keyRS_3()=KEY_RS_3
        @JvmStatic
        fun keySF()=KEY_SF
        @JvmStatic
        fun keySC()=KEY_SC
        @JvmStatic
        fun keyBS_3()=KEY_BS_3
        @JvmStatic
        fun keySB()=KEY_SB
        @JvmStatic
        fun keySL()=KEY_SL
        @JvmStatic
        fun keySC_2()=KEY_SC_2
        @JvmStatic
        fun keySW()=KEY_SW
        @JvmStatic
        fun keySE_2()=KEY_SE_2
        @JvmStatic
        fun keyMO()=KEY_MO
        @JvmStatic
        fun keySI_2()=KEY_SI_2
        @JvmStatic
        fun keySD_2()=KEY_SD_2
        @JvmStatic
        fun keyLS_2()=KEY_LS_2
        @JvmStatic
        fun keySB_2()=KEY_SB_2
        @JvmStatic
        fun keyMS_2()=KEY_MS_2
        @JvmStatic
        fun keyMC_3()=KEY_MC_3
        @JvmStatic
        fun keySH()=KEY_SH
        @JvmStatic
        fun keyT5()=KEY_T5
        @JvmStatic
        fun keyT6()=KEY_T6
        @JvmStatic
        fun keyT7()=KEY_T7
        @JvmStatic
        fun keyTA_2()=KEY_TA_2
        @JvmStatic
        fun keyTB_3()=KEY_TB_3
        @JvmStatic
        fun keyTC_3()=KEY_TC_3
        @JvmStatic
        fun keyTM_2()=KEY_TM_2
        @JvmStatic
        fun keyZA()=KEY_ZA
        @JvmStatic
        fun keyTA()=KEY_TA
        @JvmStatic
        fun keyTP_2()=KEY_TP_2
        @JvmStatic
        fun keyTM_3()=KEY_TM_3
        @JvmStatic
        fun keyTS()=KEY_TS
        @JvmStatic
        fun keyTI()=KEY_TI
        @JvmStatic
        fun keyTT()=KEY_TT
        @JvmStatic
        fun keyTU()=KEY_TU
        @JvmStatic
        fun keyTK()=KEY_TK
        // key_T() is the only way to reach KEY__T.
        @JvmStatic
        fun key_T()=KEY__T
        @JvmStatic
        fun keyIT()=KEY_IT
        @JvmStatic
        fun keyTL_2()=KEY_TL_2
        @JvmStatic
        fun keyTX_2()=KEY_TX_2
        @JvmStatic
        fun keyTR_2()=KEY_TR_2
        @JvmStatic
        fun keyTF()=KEY_TF
        @JvmStatic
        fun keyTS_2()=KEY_TS_2
        @JvmStatic
        fun keyRX()=KEY_RX
        @JvmStatic
        fun keyTN()=KEY_TN
        @JvmStatic
        fun keyTV()=KEY_TV
        @JvmStatic
        fun keySZ()=KEY_SZ
        @JvmStatic
        fun keySP()=KEY_SP
        @JvmStatic
        fun keyTM()=KEY_TM
        // keySY() returns the same instance as SY and pageType.
        @JvmStatic
        fun keySY()=KEY_SY
        @JvmStatic
        fun keySP_2()=KEY_SP_2
        @JvmStatic
        fun keySU_2()=KEY_SU_2
        @JvmStatic
        fun keySU_3()=KEY_SU_3
        @JvmStatic
        fun keySS_2()=KEY_SS_2
        @JvmStatic
        fun keySA_2()=KEY_SA_2
        @JvmStatic
        fun keyTD_2()=KEY_TD_2
        @JvmStatic
        fun keyTX()=KEY_TX
        @JvmStatic
        fun keyTR()=KEY_TR
        @JvmStatic
        fun keyTE()=KEY_TE
        @JvmStatic
        fun keyTC_2()=KEY_TC_2
        @JvmStatic
        fun keyAS_4()=KEY_AS_4
        @JvmStatic
        fun keyTG()=KEY_TG
        @JvmStatic
        fun keyTD_3()=KEY_TD_3
        @JvmStatic
        fun keyXI_2()=KEY_XI_2
        @JvmStatic
        fun keyED_2()=KEY_ED_2
        @JvmStatic
        fun keyEX_2()=KEY_EX_2
        @JvmStatic
        fun keyAD_2()=KEY_AD_2
        @JvmStatic
        fun keyTE_2()=KEY_TE_2
        // keyT1_3() equals FIRST_STEM_KEY by code.
        @JvmStatic
        fun keyT1_3()=KEY_T1_3
        @JvmStatic
        fun keyT2_3()=KEY_T2_3
        @JvmStatic
        fun keyT3_2()=KEY_T3_2
        @JvmStatic
        fun keyT4()=KEY_T4
        @JvmStatic
        fun keyRT_2()=KEY_RT_2
        @JvmStatic
        fun keyBT_3()=KEY_BT_3
        @JvmStatic
        fun keyUF()=KEY_UF
        @JvmStatic
        fun keyUR()=KEY_UR
        @JvmStatic
        fun keyUB()=KEY_UB
        @JvmStatic
        fun keyVA()=KEY_VA
        @JvmStatic
        fun keyVI()=KEY_VI
        @JvmStatic
        fun keyVS()=KEY_VS
        @JvmStatic
        fun keyVD()=KEY_VD
        @JvmStatic
        fun keyVR()=KEY_VR
        @JvmStatic
        fun keyVL()=KEY_VL
        @JvmStatic
        fun keyVT()=KEY_VT
        @JvmStatic
        fun keyWB()=KEY_WB
        @JvmStatic
        fun keyWB_2()=KEY_WB_2
        @JvmStatic
        fun keyWT()=KEY_WT
        @JvmStatic
        fun keyWL()=KEY_WL
        @JvmStatic
        fun keyWI()=KEY_WI
        @JvmStatic
        fun keyWI_2()=KEY_WI_2
        @JvmStatic
        fun keyWI_3()=KEY_WI_3
        @JvmStatic
        fun keyWM()=KEY_WM
        @JvmStatic
        fun keyWS()=KEY_WS
        // key3W() returns KEY_3W, whose code no other table entry repeats.
        @JvmStatic
        fun key3W()=KEY_3W
        @JvmStatic
        fun keyWG()=KEY_WG
    }

    /**
     * The objects are equal only when other is a HashedValue with the same code. null or any other
     * type fails the is check and gives false. The class is final by default, so the relation is
     * symmetric. For example, KEY_AP and KEY_AP_2 are equal.
     */
    override fun equals(other: Any?): Boolean
    {
        return other is HashedValue && other.hash == hash
    }

    /**
     * Returns the code itself. Equal codes give equal hashes, as equals requires, and different
     * codes always give different hashes.
     */
    override fun hashCode(): Int
    {
        return hash
    }

    fun getName(): String
    {
        return ""
    }

    /**
     * Returns the same number as hashCode().
     */
    fun getHash() = hash

    // The value of this attribute in data, as in HashedValue.PageData.at(stemData).
    fun at(data: AttributeSet): String? = data.getString(this)
}
