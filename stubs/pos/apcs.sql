-- Stand-in for the point-of-sale program's tables that ApPostAuthProcessor reads and writes.
CREATE TABLE apcstend (Key COUNTER PRIMARY KEY, znum LONG, ccnum TEXT(40), ccexp TEXT(10),
  CCTransactionID TEXT(40), ccaprval TEXT(40), Amount DOUBLE, [Date] DATETIME, Tran LONG,
  ResponseData MEMO, code TEXT(10), status TEXT(2));
CREATE TABLE apcshead (Key LONG PRIMARY KEY, InvNum LONG);
CREATE TABLE aptndcd (code TEXT(10) PRIMARY KEY, type TEXT(2));
