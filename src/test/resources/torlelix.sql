-- project 12, department 100: SKUs 1-9 in two tight groups {1,2,3,7} and {4,5,6,8,9}
CREATE TABLE product_summary_12 (CONSTRAINT product_summary_12_chk CHECK (proj=12)) INHERITS (product_summary);
CREATE TABLE prod_matrix_12 () INHERITS (prod_matrix);
CREATE TABLE prod_matrix_12_100 (CONSTRAINT prod_matrix_12_100_chk CHECK (proj=12 AND dept=100)) INHERITS (prod_matrix_12);
INSERT INTO product_sku VALUES (1,'P','A1'),(2,'P','A2'),(3,'P','A3'),(4,'P','B4'),(5,'P','B5'),(6,'P','B6'),
 (7,'P','C7'),(8,'P','C8'),(9,'P','X9');
INSERT INTO product_summary_12(proj,dept_sys_key,prod_sys_key,prod_type,total_cust,total_spend) VALUES
 (12,100,100,'D',500,50000),
 (12,100,1,'P',120,900),(12,100,2,'P',110,800),(12,100,3,'P',100,700),(12,100,4,'P',90,600),(12,100,5,'P',80,500),
 (12,100,6,'P',70,400),(12,100,7,'P',60,300),(12,100,8,'P',50,200),(12,100,9,'P',40,100);
INSERT INTO project_param(project_id,param_type,param_name,num_val) VALUES
 (12,'PROJ_ATT','MATRIX_MIN_CUST',10),(12,'PROJ_ATT','MATRIX_MIN_SALE',0);
INSERT INTO prod_matrix_12_100(proj,dept,p1,p2,distance) VALUES
 (12,100,1,2,0.20),(12,100,1,3,0.30),(12,100,2,3,0.25),(12,100,4,5,0.20),(12,100,4,6,0.30),(12,100,5,6,0.35),
 (12,100,1,4,1.60),(12,100,1,5,1.70),(12,100,1,6,1.80),(12,100,2,4,1.70),(12,100,2,5,1.60),(12,100,2,6,1.90),
 (12,100,3,4,1.80),(12,100,3,5,1.90),(12,100,3,6,1.70),(12,100,1,7,0.50),(12,100,2,7,0.60),(12,100,3,7,0.55),
 (12,100,4,7,1.80),(12,100,5,7,1.80),(12,100,6,7,1.80),(12,100,1,8,1.80),(12,100,2,8,1.80),(12,100,3,8,1.80),
 (12,100,4,8,0.50),(12,100,5,8,0.55),(12,100,6,8,0.60),(12,100,7,8,1.70),(12,100,2,9,1.90),
 (12,100,4,9,0.40),(12,100,5,9,0.45),(12,100,6,9,0.50),(12,100,7,9,1.90),(12,100,8,9,0.70);
