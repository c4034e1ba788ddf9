/*
 * Maps GS1 application environments to the integer codes passed to and from the native layer. Each
 * constant stores its code, and a static SparseArray built at class load lets FromValue turn a
 * native code back into a constant. ToSet and ToArray convert between int arrays and the
 * EnvironmentTypes set wrapper, so a set can cross the native boundary as plain ints and be
 * rebuilt on return. Constants are grouped by prefix into point-of-sale retail, non-point-of-sale
 * retail, healthcare and other usage. Codes rise in declaration order, with gaps at 12, 34, 48 and
 * 58.
 */
package garmevia.gs1lib.common.dataelements;

import android.util.SparseArray;

import java.util.Iterator;

public enum EnvironmentType
{
    /**
     * Code 0 is an ordinary entry here, not a fallback: an unlisted code such as 12 does not map
     * to this constant, and FromValue returns null for it instead.
     */
    UnknownEnvironment(0),

    /**
     * GENERAL RETAIL
     */
    POS_FixedMeasureTradeItems_PackagesContainersScannedInGeneralRetailAtPOS(1),
    POS_FixedMeasureTradeItems_BooksAndSerials(2),
    POS_FixedMeasureTradeItem_LooseProduceTradeItemsScannedAtPOS(3),
    POS_FixedMeasureTradeItems_RestrictedDistribution_RCN8(4),
    POS_FixedMeasureTradeItems_RestrictedDistribution_RCN13(5),
    POS_FixedMeasureTradeItems_RestrictedDistribution_RCN12(6),
    POS_FixedMeasureTradeItems_RestrictedDistribution_GS1(7),
    POS_FixedMeasureTradeItems_RegulatedHealthcareRetailConsumerTradeItems(8),
    POS_HealthcareSecondaryPackaging_RegulatedHealthcareRetailConsumerTradeItems(9),
    POS_VariableMeasureFreshFoodTradeItems_ScannedAtPointOfSaleUsingGTIN(10),
    POS_VariableMeasureTradeItems_ScannedAtPointOfSaleUsingRestrictedCirculationNumbers(11),
    POS_TradeItemExtendedPackaging_RegulatedHealthcareTradeItems(13),
    POS_GlobalServiceRelationNumbers(14),
    POS_Coupons_RestrictedGeographicDistributionOutsideUSAorCommonCurrencyAreaIdentification(15),
    POS_GS1USCouponCodeIdentificationForUseInNorthAmerica(16),
    POS_GS1USCouponExtendedBarCode(17),
    POS_CouponCodeIdentificationForUseInNorthAmerica(18),
    POS_GlobalCouponNumber(19),
    POS_RefundReceipts_RestrictedGeographicDistribution(20),

    /**
     * GENERAL RETAIL – NON POINT OF SALE
     */
    GENERIC_FixedMeasureTradeItems_PackagesContainersScannedInGeneralRetailAtPOS(21),
    GENERIC_FixedMeasureTradeItems_BooksAndSerials(22),
    GENERIC_FixedMeasureTradeItems_PackagesContainersNotScannedAtPOS(23),
    GENERIC_FixedMeasureTradeItems_TradeItemPackedInSeveralPhysicalUnits_NotScannedAtPOS(24),
    GENERIC_FixedMeasureTradeItems_TradeItemPackedInSeveralPhysicalUnits_NotScannedAtPOS_RegulatedHealthcareItems(25),
    GENERIC_FixedMeasureTradeItems_RestrictedDistribution_RCN8(26),
    GENERIC_FixedMeasureTradeItems_RestrictedDistribution_RCN13(27),
    GENERIC_FixedMeasureTradeItems_RestrictedDistribution_RCN12(28),
    GENERIC_FixedMeasureTradeItems_RestrictedDistribution_GS1(29),
    GENERIC_FixedMeasureTradeItems_RegulatedHealthcareRetailConsumerTradeItems(30),
    GENERIC_HealthcarePrimaryPackaging_NonRetailTradeItems(31),
    GENERIC_HealthcareSecondaryPackaging_RegulatedHealthcareRetailConsumerTradeItems(32),
    GENERIC_VariableMeasureTradeItems_PackagesContainersNOTScannedInGeneralRetailatPOS(33),
    GENERIC_MandatorySSCC(35),
    GENERIC_LogisticUnitElementStrings(36),
    GENERIC_Logistics_CompoundLogisticsUnit(37),
    GENERIC_Assets_GRAI(38),
    GENERIC_Assets_GIAI_MultiSector(39),
    GENERIC_Locations_GLNorPostalCodes(40),
    GENERIC_GlobalServiceRelationNumbers(41),
    GENERIC_CompanyInternalApplicationUsingEANUPCSymbols(42),
    GENERIC_InternalApplicationUsingGS1128Symbols(43),

    /**
     * HEALTHCARE
     */
    HEALTHCARE_FixedMeasureTradeItems_RegulatedHealthcareRetailConsumerTradeItems(44),
    HEALTHCARE_HealthcarePrimaryPackaging_NonRetailTradeItems(45),
    HEALTHCARE_HealthcareSecondaryPackaging_RegulatedHealthcareRetailConsumerTradeItems(46),
    HEALTHCARE_TradeItemExtendedPackaging_RegulatedHealthcareTradeItems(47),
    HEALTHCARE_Assets_GRAI_RegulatedHealthcareDPM(49),
    HEALTHCARE_Assets_GIAI_RegulatedHealthcareDPM(50),
    HEALTHCARE_GlobalServiceRelationNumbers(51),
    HEALTHCARE_DirectPartMarking(52),

    /**
     * GS1 USAGE
     */
    OTHER_FixedMeasureTradeItems_RestrictedDistribution_RCN8(53),
    OTHER_FixedMeasureTradeItems_RestrictedDistribution_RCN13(54),
    OTHER_FixedMeasureTradeItems_RestrictedDistribution_RCN12(55),
    OTHER_FixedMeasureTradeItems_RestrictedDistribution_GS1(56),
    OTHER_TradeItemExtendedPackaging_GeneralRetailTradeItems(57),
    OTHER_Assets_GRAI(59),
    OTHER_Assets_GIAI_MultiSector(60),
    OTHER_Locations_GLNorPostalCodes(61),
    OTHER_GlobalServiceRelationNumbers(62),
    OTHER_GS1USCouponCodeIdentificationForUseInNorthAmerica(63),
    OTHER_ElectronicSerialIdentifierForCellularMobileTelephones(64),
    OTHER_CompanyInternalApplicationUsingEANUPCSymbols(65),
    OTHER_InternalApplicationUsingGS1128Symbols(66),
    OTHER_PaymentSlips(67),
    OTHER_CustomerSpecificArticles(68),
    OTHER_CustomTradeItem(69),
    OTHER_DirectPartMarking(70),
    OTHER_Document(71),
    OTHER_NATO_StockNumber(72),
    OTHER_ComponentPartIdentifierSerialNumber(73);

    /**
     * The code sent to and received from the native layer; the constructor sets it once and
     * nothing changes it afterwards.
     */
    private int _value;
    /**
     * Shared lookup from code to constant for all instances; SparseArray keys on plain int, so
     * lookups need no boxed Integer keys.
     */
    private static SparseArray<EnvironmentType> _cache = new SparseArray<EnvironmentType>();

    /**
     * Runs once when the enum class initializes, after every constant has been constructed, so the
     * cache holds all of them before FromValue can be called.
     */
    static
    {
        for (EnvironmentType type : EnvironmentType.values())
        {
            // Every code in this enum is distinct, so no put overwrites another; a repeated code
            // would leave only the later constant reachable through FromValue.
            _cache.put(type.GetValue(), type);
        }

    }

    EnvironmentType(int value)
    {
        _value = value;
    }

    /**
     * Returns null rather than UnknownEnvironment for a code with no constant, because
     * SparseArray.get yields null for a missing key: FromValue(12) is null, while FromValue(13) is
     * POS_TradeItemExtendedPackaging_RegulatedHealthcareTradeItems.
     */
    public static EnvironmentType FromValue(int value) {
        return _cache.get(value);
    }

    public int GetValue()
    {
        return _value;
    }

    /**
     * Builds a set from native codes. Duplicates collapse, so {1, 1, 21} gives a set of two, and
     * an empty array gives an empty set. An unmapped code makes FromValue return null, which
     * EnumSet rejects with a NullPointerException.
     */
    public static EnvironmentTypes ToSet(int[] array)

    {
        EnvironmentTypes environmentTypes = new EnvironmentTypes();
        for (int type : array)
        {
            environmentTypes.Add(EnvironmentType.FromValue(type));
        }

        return environmentTypes;
    }

    /**
     * Flattens the set back into codes for the native layer. EnumSet iterates in declaration
     * order, which here is also ascending code order, so a set holding GENERIC_MandatorySSCC and
     * POS_GlobalCouponNumber gives {19, 35}.
     */
    public static int[] ToArray(EnvironmentTypes environmentTypes)
    {
        Iterator<EnvironmentType> iterator = environmentTypes.GetIterator();
        // The array is sized from the set before iteration starts, so exactly GetSize slots are
        // filled and no slot is left at its default zero.
        int[] array = new int[environmentTypes.GetSize()];
        int index = 0;

        while (iterator.hasNext())
        {
            EnvironmentType type = iterator.next();
            array[index] = type.GetValue();
            index++;
        }

        return array;
    }
}
