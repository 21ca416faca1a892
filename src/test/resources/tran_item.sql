-- one department (10) of 7 SKUs bought by 10 customers
CREATE TABLE tran_item (tran_sys_key bigint, cust_sys_key bigint, dept_sys_key integer, prod_sys_key integer, spend numeric(14,2));
INSERT INTO tran_item(tran_sys_key,cust_sys_key,dept_sys_key,prod_sys_key,spend) VALUES
 (1001,1,10,101,3.00),(1001,1,10,103,4.00),(1002,1,10,102,2.50),
 (1003,2,10,101,3.00),(1003,2,10,104,6.00),(1004,2,10,105,1.50),
 (1005,3,10,102,2.50),(1005,3,10,103,4.00),(1005,3,10,106,2.00),
 (1006,4,10,101,3.00),(1007,4,10,102,2.50),(1007,4,10,107,3.50),
 (1008,5,10,104,6.00),(1008,5,10,105,1.50),(1008,5,10,106,2.00),
 (1009,6,10,101,6.00),(1009,6,10,103,8.00),(1009,6,10,104,3.00),
 (1010,7,10,105,3.00),(1011,7,10,106,2.00),(1011,7,10,107,3.50),
 (1012,8,10,102,5.00),(1012,8,10,104,6.00),
 (1013,9,10,103,4.00),(1013,9,10,105,1.50),(1013,9,10,107,7.00),
 (1014,10,10,101,3.00),(1014,10,10,106,4.00),(1015,10,10,101,1.50);
INSERT INTO product_cat VALUES (10,'D10','Dairy','DEPT');
INSERT INTO product_summary SELECT 1,10,10,'DEPT',count(DISTINCT cust_sys_key),sum(spend) FROM tran_item WHERE dept_sys_key=10;
INSERT INTO product_summary SELECT 1,dept_sys_key,prod_sys_key,'SKU',count(DISTINCT cust_sys_key),sum(spend)
  FROM tran_item GROUP BY dept_sys_key,prod_sys_key;
