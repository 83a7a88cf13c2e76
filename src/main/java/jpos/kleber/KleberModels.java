/*
 * Model classes for the JSON replies of an address, email and phone lookup service, plus an error
 * record and a request/response log. Every reply is wrapped in a KleberResponse holding a
 * DtResponse, whose Result list carries rows of one type. The country-specific search, retrieve
 * and verify rows each convert to a shared shape (AddressSearchResult, AddressRetrieveResult,
 * AddressVerifyResult) through the AuNzSearchResult, AddressResult and VerifyResult interfaces, so
 * callers can handle every country the same way. Enums turn numeric string codes in the JSON into
 * names through Gson's @SerializedName. Log records a request and then either a response or an
 * exception, stamping the time as each arrives, and renders all of it as text.
 */
package jpos.kleber;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

/**
 * Classes of Models used to deserialize http responses into POJOs
 */
public class KleberModels {
	/**
	 * Outer wrapper for every reply. DtResponse is created up front, so both the copy constructor
	 * and callers can write to it at once. FeatureEnabled starts true and stays true unless the
	 * JSON supplies false.
	 */
	public static class KleberResponse<T> {
		public DtResponse<T> DtResponse = new DtResponse<>();
		public boolean FeatureEnabled = true;

		public KleberResponse() {
		}

		/**
		 * Creates a response of another result type, copying the request id,
		 * result count and error message but not the results
		 */
		public <T2> KleberResponse(KleberResponse<T2> from) {
			// Only the status fields are copied, and Result stays the new empty list, so the copy
			// can report a nonzero ResultCount while its Result list is empty.
			this.DtResponse.ErrorMessage = from.DtResponse.ErrorMessage;
			this.DtResponse.RequestId = from.DtResponse.RequestId;
			this.DtResponse.ResultCount = from.DtResponse.ResultCount;
		}
	}

	/**
	 * Contains the data for each KleberResponse. 
	 */
	public static class DtResponse<T> {
		/**
		 * ResultCount comes from the JSON and is not checked against Result.size(). Result starts
		 * as an empty list, so a reply with no Result entry gives an empty list rather than null.
		 */
		public String RequestId;
		public int ResultCount;
		public String ErrorMessage;
		public ArrayList<T> Result = new ArrayList<>();

		public static class EmailResult {
			public EmailStatusCode StatusCode;
			public String StatusDescription;
			public String EmailAccount;
			public String EmailDomain;
			public String Connected;
			public String Disposable;
			public String RoleAddress;

			/**
			 * The JSON carries the codes "0" to "3", and Gson matches each to the enum constant
			 * with that SerializedName. A code not listed here deserializes to null rather than
			 * failing.
			 */
			public enum EmailStatusCode {
				@SerializedName("0")
				Valid, 
				@SerializedName("1")
				AcceptAll, 
				@SerializedName("2")
				Invalid, 
				@SerializedName("3")
				Unknown
			}
		}

		public static class PhoneResult {
			public PhoneStatusCode StatusCode;
			public String StatusDescription;
			public String Response;
			public String RidNumber;

			/**
			 * Codes "0" to "7" map in declaration order. Only Connected, Disconnected and
			 * Indeterminate describe the number itself; the rest report problems with the call or
			 * the account.
			 */
			public enum PhoneStatusCode {
				@SerializedName("0")
				Connected, 
				@SerializedName("1")
				Disconnected, 
				@SerializedName("2")
				Indeterminate, 
				@SerializedName("3")
				InvalidAuthenticationInformation, 
				@SerializedName("4")
				AccountSuspended, 
				@SerializedName("5")
				RequiredFieldsInvalid, 
				@SerializedName("6")
				InternalSystemError, 
				@SerializedName("7")
				ExcessiveWebServiceCalls
			}
		}

		/**
		 * Shared search row. toString returns only the address line, so anything that displays the
		 * object shows the address and not the record id.
		 */
		public static class AddressSearchResult {
			public String RecordId;
			public String AddressLine;

			@Override
			public String toString() {
				return this.AddressLine;
			}
		}
		
		public static class AuPafSearchResult implements AuNzSearchResult {
			public String RecordId;
			public String AddressLine;
			public String Locality;
			public String State;
			public String Postcode;

			@Override
			public AddressSearchResult toAddressSearchResult() {
				AddressSearchResult result = new AddressSearchResult();
				result.RecordId = RecordId;
				result.AddressLine = AddressLine;
				if(!Locality.isEmpty()) {
					result.AddressLine += ", " + Locality;
				}
				if(!State.isEmpty()) {
					result.AddressLine += ", " + State;
				}
				if(!Postcode.isEmpty()) {
					result.AddressLine += ", " + Postcode;
				}
				return result;
			}
		}
		
		public static class NzAdSearchResult implements AuNzSearchResult {
			public String RecordId;
			public String DisplayLine;

			@Override
			public AddressSearchResult toAddressSearchResult() {
				AddressSearchResult result = new AddressSearchResult();
				result.RecordId = RecordId;
				result.AddressLine = DisplayLine;
				return result;
			}
		}

		/**
		 * Every field defaults to "", so any field a converter never sets reads as empty rather
		 * than null. AddressLine2 is one such field for every converter here, and State is another
		 * for the NZ converter. A field that is assigned from a null source value still ends up
		 * null.
		 */
		public static class AddressRetrieveResult {
			public String AddressLine1 = "";
			public String AddressLine2 = "";
			public String City = "";
			public String State = "";
			public String Postcode = "";
			public String Country = "";
		}

		public static class AuPafRetrieveResult implements AddressResult {
			public String DPID;
			public String UnitType;
			public String UnitNumber;
			public String LevelType;
			public String LevelNumber;
			public String LotNumber;
			public String StreetNumber1;
			public String StreetNumberSuffix1;
			public String StreetNumber2;
			public String StreetNumberSuffix2;
			public String PostBoxNumber;
			public String PostBoxNumberPrefix;
			public String PostBoxNumberSuffix;
			public String StreetName;
			public String StreetType;
			public String StreetSuffix;
			public String PostBoxType;
			public String BuildingName;
			public String AddressLine;
			public String Locality;
			public String State;
			public String Postcode;

			@Override
			public AddressRetrieveResult toAddressRetrieveResult() {
				AddressRetrieveResult result = new AddressRetrieveResult();
				result.AddressLine1 = this.AddressLine;
				result.City = this.Locality;
				result.Country = "AU";
				result.Postcode = this.Postcode;
				result.State = this.State;

				return result;
			}
		}
		
		public static class NzAdRetrieveResult implements AddressResult {
			public String DPID;
			public String MailDelivery;
			public String AddressType;
			public String BuildingName;
			public String AddressLine1;
			public String AddressLine2;
			public String AddressLine3;
			public String AddressLine4;
			public String UnitType;
			public String UnitNumber;
			public String LevelType;
			public String LevelNumber;
			public String StreetNumber1;
			public String StreetNumberSuffix1;
			public String StreetName;
			public String StreetType;
			public String StreetSuffix;
			public String Suburb;
			public String TownCity;
			public String Mailtown;
			public String PostBoxType;
			public String PostBoxNumber;
			public String Postcode;
			public String RdNumber;
			
			@Override
			public AddressRetrieveResult toAddressRetrieveResult() {
				AddressRetrieveResult result = new AddressRetrieveResult();
				result.AddressLine1 = this.AddressLine1;
				result.City = this.Suburb.isEmpty() ? this.TownCity : this.Suburb;
				result.Country = "NZ";
				result.Postcode = this.Postcode;
				
				return result;
			}
		}
		
		public static class CaPafRetrieveResult implements AddressResult {
			public String DomesticId;
			public String Company;
			public String Department;
			public String BuildingName;
			public String UnitLevelNumber;
			public String StreetNumber;
			public String StreetName;
			public String SecondaryStreetName;
			public String Block;
			public String Neighbourhood;
			public String AddressLine1;
			public String AddressLine2;
			public String AddressLine3;
			public String AddressLine4;
			public String AddressLine5;
			public String District;
			public String LocalityCityTown;
			public String StateProvince;
			public String StateProvinceName;
			public String StateProvinceCode;
			public String Postcode;
			public String CountryName;
			public String CountryIso2;
			public String CountryIso3;
			public String CountryIsoNumber;
			public String AdminAreaName;
			public String AdminAreaCode;
			public String SortingNumber1;
			public String SortingNumber2;
			public String Barcode;
			public String PostBoxNumber;
			public String Language;
			public String LanguageAlternatives;
			public String Type;
			public String DataLevel;
			
			@Override
			public AddressRetrieveResult toAddressRetrieveResult() {
				AddressRetrieveResult result = new AddressRetrieveResult();
				result.AddressLine1 = AddressLine1;
				result.City = this.LocalityCityTown;
				result.Country = "CA";
				result.Postcode = this.Postcode;
				result.State = this.StateProvinceName;
				
				return result;
			}
		}
		
		public static class UkPafRetrieveResult implements AddressResult {
			public String DomesticId;
			public String Company;
			public String Department;
			public String BuildingName;
			public String UnitLevelNumber;
			public String StreetNumber;
			public String StreetName;
			public String SecondaryStreetName;
			public String Block;
			public String Neighbourhood;
			public String AddressLine1;
			public String AddressLine2;
			public String AddressLine3;
			public String AddressLine4;
			public String AddressLine5;
			public String District;
			public String LocalityCityTown;
			public String StateProvince;
			public String StateProvinceName;
			public String StateProvinceCode;
			public String Postcode;
			public String CountryName;
			public String CountryIso2;
			public String CountryIso3;
			public String CountryIsoNumber;
			public String AdminAreaName;
			public String AdminAreaCode;
			public String SortingNumber1;
			public String SortingNumber2;
			public String Barcode;
			public String PostBoxNumber;
			public String Language;
			public String LanguageAlternatives;
			public String Type;
			public String DataLevel;
			
			@Override
			public AddressRetrieveResult toAddressRetrieveResult() {
				AddressRetrieveResult result = new AddressRetrieveResult();
				result.AddressLine1 = AddressLine1;
				result.City = this.LocalityCityTown;
				result.Country = "GB";
				result.Postcode = this.Postcode;
				result.State = this.StateProvinceName;
				
				return result;
			}
		}
		
		public static class IntPcaRetrieveResult implements AddressResult {
			public String DomesticId;
			public String Company;
			public String Department;
			public String BuildingName;
			public String UnitLevelNumber;
			public String StreetNumber;
			public String StreetName;
			public String SecondaryStreetName;
			public String Block;
			public String Neighbourhood;
			public String AddressLine1;
			public String AddressLine2;
			public String AddressLine3;
			public String AddressLine4;
			public String AddressLine5;
			public String District;
			public String LocalityCityTown;
			public String StateProvince;
			public String StateProvinceName;
			public String StateProvinceCode;
			public String Postcode;
			public String CountryName;
			public String CountryIso2;
			public String CountryIso3;
			public String CountryIsoNumber;
			public String AdminAreaName;
			public String AdminAreaCode;
			public String SortingNumber1;
			public String SortingNumber2;
			public String Barcode;
			public String PostBoxNumber;
			public String Language;
			public String LanguageAlternatives;
			public String Type;
			public String DataLevel;
			
			@Override
			public AddressRetrieveResult toAddressRetrieveResult() {
				// Unlike the fixed-country rows, Country is read from CountryIso2 in the reply, so
				// it holds whatever two-letter code the service returned, or null if the reply had
				// none.
				AddressRetrieveResult result = new AddressRetrieveResult();
				result.AddressLine1 = this.AddressLine1;
				result.City = this.LocalityCityTown;
				result.Country = this.CountryIso2;
				result.Postcode = this.Postcode;
				result.State = this.StateProvinceName;
				
				return result;
			}
		}

		/**
		 * Common result of a verify call. Every converter sets addressChanged, but its meaning
		 * differs by source. MatchType stays null unless the converter assigns it.
		 */
		public static class AddressVerifyResult {
			public String AddressLine1 = "";
			public String AddressLine2 = "";
			public String City = "";
			public String State = "";
			public String Postcode = "";
			public String Country = "";
			public MatchType MatchType;
			public boolean addressChanged;
		}

		/**
		 * Codes "0" to "22" arrive as strings and map in declaration order, and an unlisted code
		 * deserializes to null. The international converter produces only Correct or Ambiguous
		 * from this set.
		 */
		public enum MatchType {
			@SerializedName("0")
			Correct, 
			@SerializedName("1")
			PostcodeCouldntBeMatched, 
			@SerializedName("2")
			StateCouldntBeMatched, 
			@SerializedName("3")
			LocalityCouldntBeMatched, 
			@SerializedName("4")
			StreetNameCouldntBeMatched, 
			@SerializedName("5")
			Ambiguous, 
			@SerializedName("6")
			StreetNumberCouldntBeMatched, 
			@SerializedName("7")
			PostalTypeCouldntBeMatched, 
			@SerializedName("8")
			PostalNumberCouldntBeMatched, 
			@SerializedName("9")
			PhantomPrimaryPoint, 
			@SerializedName("10")
			UnitNumberCouldntBeMatched, 
			@SerializedName("11")
			BuildingTypeCouldntBeMatched,
			@SerializedName("12")
			LevelTypeCouldntBeMatched,
			@SerializedName("13")
			DPIDCouldntBeMatched,
			@SerializedName("14")
			LotNumberCouldntBeMatched,
			@SerializedName("15")
			BuildingNameCouldntBeMatched,
			@SerializedName("16")
			InputDPIDNotFound,
			@SerializedName("17")
			ParsingError,
			@SerializedName("18")
			PrimaryPoint,
			@SerializedName("19")
			ExtendedDPIDNotReturned,
			@SerializedName("20")
			ParserWarning,
			@SerializedName("21")
			InvalidCustomerInfo,
			@SerializedName("22")
			InvalidFCC
		}

		public static class AuPafRepairResult implements VerifyResult {
			public String DPID;
			public String BuildingName;
			public String AddressLine;
			public String Locality;
			public String State;
			public String Postcode;
			public String AddressBlockLine1;
			public String AddressBlockLine2;
			public String AddressBlockLine3;
			public String AddressBlockLine4;
			public String AddressBlockLine5;
			public String AddressBlockLine6;
			public String AddressBlockLine7;
			public String MatchTypeDescription;
			public String FieldChanges;
			public String AustraliaPostBarcode;
			public String AustraliaPostBarcodeSortPlan;
			public String UnitType;
			public String UnitNumber;
			public String LevelType;
			public String LevelNumber;
			public String LotNumber;
			public String StreetNumber1;
			public String StreetNumberSuffix1;
			public String StreetNumber2;
			public String StreetNumberSuffix2;
			public String PostBoxNumber;
			public String PostBoxNumberPrefix;
			public String PostBoxNumberSuffix;
			public String StreetName;
			public String StreetType;
			public String StreetSuffix;
			public String PostBoxType;
			public String AltStreetName;
			public String AltStreetType;
			public String AltStreetSuffix;
			public String AltLocality;
			public String AltPostcode;
			public MatchType MatchType;

			@Override
			public AddressVerifyResult toAddressVerifyResult() {
				AddressVerifyResult result = new AddressVerifyResult();
				result.AddressLine1 = AddressLine;
				result.City = Locality;
				result.State = State;
				result.Postcode = Postcode;
				result.MatchType = MatchType;
				result.addressChanged = !FieldChanges.isEmpty();

				return result;
			}
		}
		
		public static class NzPafVerifyResult implements VerifyResult {
			public String DPID;
			public String BuildingName;
			public String AddressLine1;
			public String AddressLine2;
			public String AddressLine3;
			public String Suburb;
			public String TownCityMailtown;
			public String Postcode;
			public String MatchTypeDescription;
			public String FieldChanges;
			public String ActiveStatus;
			public String FormatFlag;
			public String AlternateLocality;
			public String LevelNumber;
			public String LevelType;
			public String UnitNumber;
			public String UnitType;
			public String PostBoxLobby;
			public String PostBoxNumber;
			public String PostBoxType;
			public String RuralDeliveryType;
			public String RuralDeliveryNumber;
			public String RuralDeliverySupplement;
			public String StreetName;
			public String StreetType;
			public String StreetNumber1;
			public String StreetNumber1Alpha;
			public String StreetTypeSuffix;
			public String StreetName2;
			public String StreetType2;
			public String StreetNumber2;
			public String StreetNumber2Alpha;
			public String StreetTypeSuffix2;
			public MatchType MatchType;
			
			@Override
			public AddressVerifyResult toAddressVerifyResult() {
				// City uses Suburb, or TownCityMailtown when Suburb is empty. State and Country
				// are not set and stay "". Suburb and FieldChanges must be non-null, because
				// isEmpty is called on both.
				AddressVerifyResult result = new AddressVerifyResult();
				result.AddressLine1 = AddressLine1;
				result.City = Suburb.isEmpty() ? TownCityMailtown : Suburb;
				result.Postcode = Postcode;
				result.MatchType = MatchType;
				result.addressChanged = !FieldChanges.isEmpty();

				return result;
			}
		}
		
		public static class Address {
			public String AddressLine1;
			public String AddressLine2;
			public String City;
			public String State;
			public String Postcode;
			public String Country;
		}
		
		public static class IntGdcVerifyResult implements VerifyResult {
			public String AddressReliabilityDescription;
			public String AddressAdaptationDescription;
			public String AddressLine1;
			public String AddressLine2;
			public String AddressLine3;
			public String AddressLine4;
			public String AddressLine5;
			public String AddressLine6;
			public String AddressLine7;
			public String AddressLine8;
			public String AddressLine9;
			public String AddressLine10;
			public String BuildingName;
			public String StreetNumber;
			public String StreetName;
			public String PostBox;
			public String Locality;
			public String County;
			public String District;
			public String StateProvince;
			public String Postcode;
			public String CountryCode;
			public String CountryName;
			public int AddressAdaptationCode;
			public int AddressReliabilityCode;
			
			@Override
			public AddressVerifyResult toAddressVerifyResult() {
				AddressVerifyResult result = new AddressVerifyResult();
				result.AddressLine1 = AddressLine1;
				result.City = Locality;
				result.Country = CountryCode;
				result.Postcode = Postcode;
				result.State = StateProvince;
				result.addressChanged = AddressAdaptationCode == 0;
				result.MatchType = AddressReliabilityCode == 30 ? MatchType.Ambiguous : MatchType.Correct;

				return result;
			}
		}

		/**
		 * Implemented by each country's retrieve row, so a caller can turn whatever row type a
		 * request produced into AddressRetrieveResult without knowing the country.
		 */
		public interface AddressResult {
			AddressRetrieveResult toAddressRetrieveResult();
		}

		/**
		 * Implemented by the AU, NZ and international verify rows, all converging on
		 * AddressVerifyResult.
		 */
		public interface VerifyResult {
			AddressVerifyResult toAddressVerifyResult();
		}
		
		/**
		 * Implemented by the AU and NZ search rows, which differ in whether the display line must
		 * be built from parts.
		 */
		public interface AuNzSearchResult {
			AddressSearchResult toAddressSearchResult();
		}
	}

	/**
	 * Holds an error code, error id, message and HTTP status, all taken as given by the
	 * constructor.
	 */
	public static class ErrorResponse {
		public String errorCode;
		public String errorId;
		public String message;
		public int httpStatusCode;

		public ErrorResponse(String errorCode, String errorId, String message, int httpStatusCode) {
			this.errorCode = errorCode;
			this.errorId = errorId;
			this.message = message;
			this.httpStatusCode = httpStatusCode;
		}
	}

	/**
	 * Call order is: construct with the endpoint type, call setRequest, then setResponse or
	 * setException. Each setter stamps the current local time with day/month/year and
	 * milliseconds. The formatter is immutable, so it is reused across calls.
	 */
	public static class Log {
		private String endpointType;
		private String request;
		private String response;
		private int responseStatusCode;
		private Exception exception;
		private String requestTime;
		private String responseTime;
		private DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss.SSS");

		public Log(String endpointType) {
			this.endpointType = endpointType;
		}

		public void setRequest(String request) {
			this.request = request;
			// requestTime is taken at the moment the request text is recorded, so calling this
			// just before the call goes out makes the two stamps bracket it.
			this.requestTime = dtf.format(LocalDateTime.now());
		}

		public void setResponse(String response, int responseStatusCode) {
			this.response = response;
			this.responseStatusCode = responseStatusCode;
			// Recording a response does not clear an earlier exception, and toString prefers the
			// exception whenever one is set.
			this.responseTime = dtf.format(LocalDateTime.now());
		}

		public void setException(Exception exception) {
			this.exception = exception;
			// responseTime is stamped here too, so the output shows when the failure happened in
			// the same place a response time would appear.
			this.responseTime = dtf.format(LocalDateTime.now());
		}

		@Override
		public String toString() {
			// Lines are separated by CRLF. A field that was never set prints as "null", for
			// example the request time when setRequest was skipped. Without an exception the last
			// line is the status code, a space and the body, as in "200 {...}".
			String log = endpointType + "\r\n";
			log += "Request: " + requestTime + " - " + request + "\r\n";
			log += "Reponse: " + responseTime + " - ";
			if (exception != null) {
				// getLocalizedMessage may be null, which prints as "null", and the full stack
				// trace follows on the next lines.
				log += "EXCEPTION: " + exception.getLocalizedMessage() + "\r\n" + getStackTrace(exception);
			} else {
				log += responseStatusCode + " " + response;
			}
			return log;
		}

		private String getStackTrace(Exception e) {
			// Prints the trace into an in-memory buffer and converts it with the platform default
			// charset. The catch is needed because ByteArrayOutputStream.close declares
			// IOException. On any exception the trace part is "", so toString still returns a
			// string.
			try (ByteArrayOutputStream out = new ByteArrayOutputStream();
					PrintStream s = new PrintStream(out)) {
				e.printStackTrace(s);
				return out.toString();
			} catch (Exception e1) {
				return "";
			}
		}
	}
}
